/*
 * Loads the category list for one type and source mode, first from the client's memory cache and
 * then from its disk cache, returning an empty list when neither has entries. A disk hit is copied
 * into memory, so the next call skips the disk read.
 */
package iraq.max.pro.data.network

import iraq.max.pro.data.model.PlaylistCategory

import kotlinx.coroutines.CoroutineScope

internal class CachedCategoriesLoader(
    private val type: String,
    private val client: PlaylistApiClient,
    private val sourceMode: String
) {
    suspend operator fun invoke(scope: CoroutineScope): List<PlaylistCategory> {
        val cacheKey = "cat_${type}_${client.cacheModeKey(sourceMode)}"
        // An empty cached list counts as a miss and falls through to disk.
        client.categoryCache[cacheKey]?.first?.ifEmpty { null }?.let { return it }
        val typeToken = object : com.google.gson.reflect.TypeToken<List<PlaylistCategory>>() {}.type
        val diskList = client.readDiskCache<List<PlaylistCategory>>(cacheKey, typeToken)?.ifEmpty { null }
        val result = diskList ?: emptyList()
        // An empty disk result leaves the memory entry untouched.
        if (result.isNotEmpty()) {
            // Stored with an already expired timestamp.
            client.categoryCache[cacheKey] = Pair(result, System.currentTimeMillis() - client.CACHE_TTL - 1)
        }
        return result
    }
}
