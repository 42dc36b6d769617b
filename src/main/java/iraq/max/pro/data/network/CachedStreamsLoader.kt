/*
 * Returns the streams for one type, source mode and category, trying the client's memory cache and
 * then its disk cache, or an empty list if both miss; a disk hit is not copied into memory.
 */
package iraq.max.pro.data.network

import iraq.max.pro.data.model.StreamItem

import kotlinx.coroutines.CoroutineScope

internal class CachedStreamsLoader(
    private val type: String,
    private val client: PlaylistApiClient,
    private val sourceMode: String,
    private val categoryId: String
) {
    suspend operator fun invoke(scope: CoroutineScope): List<StreamItem> {
        // The category id in the key gives each category its own cache entry.
        val cacheKey = "streams_${type}_${client.cacheModeKey(sourceMode)}_$categoryId"
        client.streamCache[cacheKey]?.first?.ifEmpty { null }?.let { return it }
        val typeToken = object : com.google.gson.reflect.TypeToken<List<StreamItem>>() {}.type
        val diskList = client.readDiskCache<List<StreamItem>>(cacheKey, typeToken)
        return diskList ?: emptyList()
    }
}
