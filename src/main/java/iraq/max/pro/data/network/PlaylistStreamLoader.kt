/*
 * Loads the stream list for a content type and source mode. It returns a fresh in-memory cache
 * entry when one exists. Otherwise it fetches every active source in parallel, merges the
 * per-source lists, caches the merge in memory and on disk, and filters it by the search text. The
 * source tasks share a result map and a timestamp that spaces out partial updates to the caller.
 */
package iraq.max.pro.data.network

import android.util.Log
import iraq.max.pro.data.model.StreamItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun PlaylistApiClient.loadStreams(
    type: String,
    sourceMode: String,
    categoryId: String,
    search: String,
    onPartialResult: ((List<StreamItem>) -> Unit)?
): List<StreamItem> {
    // Serve from the in-memory cache while the entry is still fresh.
    val cacheKey = "streams_${type}_${cacheModeKey(sourceMode)}_$categoryId"
    val currentTime = System.currentTimeMillis()
    // An entry pairs the list with its store time, and it is reused only while its age stays under
    // CACHE_TTL.
    val cachedStreams = streamCache[cacheKey]?.takeIf {
        currentTime - it.second < CACHE_TTL
    }?.first
    if (cachedStreams != null) return filterStreamsBySearch(cachedStreams, search)

    // Any type other than vod or series falls through to live streams.
    val action = when(type) { "vod" -> "get_vod_streams"; "series" -> "get_series"; else -> "get_live_streams" }
    val activeSources = getActiveSourcesForMode(sourceMode)
    // With no active sources, nothing is fetched or cached.
    if (activeSources.isEmpty()) return emptyList()

    val sourceItemsByCode = ConcurrentHashMap<String, List<StreamItem>>()
    val requestSemaphore = playlistRequestSemaphore
    // Starting at zero, the first partial update is never held back; after that, updates are at
    // least 300 ms apart across all sources.
    val lastPartialPublishedAt = AtomicLong(0L)
    val partialUpdateIntervalNanos = TimeUnit.MILLISECONDS.toNanos(300)
    // Only merged mode with a specific category resolves a category object. It matches by id or by
    // name, ignoring case, and uses cached categories regardless of age. The result is null when
    // nothing matches.
    val mergedCategoryMatch = if (
        sourceMode.equals("merged", ignoreCase = true) &&
        categoryId.isNotEmpty() &&
        categoryId != "all"
    ) {
        val categoriesCacheKey = "cat_${type}_${cacheModeKey(sourceMode)}"
        val categories = categoryCache[categoriesCacheKey]?.first
            ?: getCategories(type, sourceMode)
        categories.firstOrNull { it.categoryId == categoryId || it.categoryName.equals(categoryId, true) }
    } else null

    // coroutineScope waits for every source, and a failure in one cancels the rest.
    coroutineScope {
        activeSources.map { sourceCred ->
            async {
                fetchStreamList(
                    requestSemaphore, categoryId, mergedCategoryMatch, sourceCred, type, this@loadStreams, sourceMode,
                    sourceItemsByCode, action, lastPartialPublishedAt, partialUpdateIntervalNanos, activeSources,
                    onPartialResult, search
                )
            }
        }.awaitAll()
    }

    val mergedList = combineSourceStreams(activeSources, sourceItemsByCode, type, sourceMode)
    if (mergedList.isNotEmpty()) {
        // Only non-empty merges are cached, so an empty result is fetched again on the next call.
        // The time stored is the request start.
        streamCache[cacheKey] = mergedList to currentTime
        writeDiskCache(cacheKey, mergedList)
        // A cancelled caller gets no final callback, although the cache has already been written.
        currentCoroutineContext().ensureActive()
        // A failing callback is only logged, so the filtered list is still returned.
        runCatching { onPartialResult?.invoke(filterStreamsBySearch(mergedList, search)) }
            .onFailure { Log.w("IraqMaxProApi", "Final $type update failed (${it.javaClass.simpleName})") }
    }
    return filterStreamsBySearch(mergedList, search)
}
