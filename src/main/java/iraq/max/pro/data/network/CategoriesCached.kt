/*
 * Builds the category list for one content type and source mode: a memory entry younger than
 * CACHE_TTL is returned directly, otherwise all active sources fill one merged map that is ordered
 * and saved to memory and disk. Stale memory or disk data stands in when no source is active or
 * nothing merges.
 */
package iraq.max.pro.data.network

import com.google.gson.reflect.TypeToken
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SportsContentOrder
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads live/vod/series categories and caches them.
 */
internal suspend fun PlaylistApiClient.getCategoriesCached(type: String, sourceMode: String): List<PlaylistCategory> {
    val modeKey = cacheModeKey(sourceMode)
    val cacheKey = "cat_${type}_$modeKey"
    val now = System.currentTimeMillis()

    // Stale data to fall back on: memory cache first, then disk cache
    val staleCats = categoryCache[cacheKey]?.first?.takeIf { it.isNotEmpty() }
        ?: (readDiskCache(cacheKey, object : TypeToken<List<PlaylistCategory>>() {}.type) as List<PlaylistCategory>?)
            ?.takeIf { it.isNotEmpty() }

    // Check memory cache — return it directly if still fresh
    val memCached = categoryCache[cacheKey]

    // Stale fallbacks stored below get a new timestamp, so they are also served here for a full
    // TTL.
    if (memCached != null && (now - memCached.second) < CACHE_TTL) {
        return memCached.first
    }

    val action = when (type) {
        "vod" -> "get_vod_categories"
        "series" -> "get_series_categories"
        else -> "get_live_categories"
    }

    val sources = getActiveSourcesForMode(sourceMode)
    if (sources.isEmpty()) {
        if (staleCats != null) categoryCache[cacheKey] = staleCats to now
        return staleCats ?: emptyList()
    }

    val merged = ConcurrentHashMap<String, PlaylistCategory>()
    val semaphore = playlistRequestSemaphore

    // coroutineScope returns only after every child coroutine started inside it finishes, so
    // merged is complete when it is read.
    coroutineScope {
        fetchAllCategories(this, sources, semaphore, type, merged, action, sourceMode)
    }

    val mergedList = merged.values.toList()
    // An unknown type fetches live categories but is sorted by name, since only exactly "live"
    // gets prioritized.
    val finalCats = if (type == "live") {
        SportsContentOrder.prioritizeCategories(mergedList)
    } else {
        mergedList.sortedBy { it.categoryName }
    }

    if (finalCats.isNotEmpty()) {
        categoryCache[cacheKey] = finalCats to now
        writeDiskCache(cacheKey, finalCats)
    } else if (staleCats != null) {
        categoryCache[cacheKey] = staleCats to now
        return staleCats
    }
    return finalCats
}
