/*
 * Loads one source's stream list for a category and stores it in a shared per-source map. Each
 * call runs under a semaphore permit and resolves the source-specific category ID. It then either
 * queries the Stalker client directly or builds a player API URL, streams the HTTP body into Gson
 * and parses a JSON array. Parsed items are stored under the source code. When the shared
 * timestamp allows, the combined list across active sources is filtered by the search text and
 * passed to the partial-result callback. Errors other than cancellation are logged and swallowed,
 * so one failing source ends quietly.
 */
package iraq.max.pro.data.network

import android.util.Log
import com.google.gson.JsonElement
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SourceCreds
import iraq.max.pro.data.model.StreamItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request
import java.io.InputStreamReader
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Fetches one source's channel/VOD/series list while holding a permit of [requestSemaphore],
 * stores it in [sourceItemsByCode] and publishes throttled partial results.
 */
internal suspend fun CoroutineScope.fetchStreamList(
    requestSemaphore: Semaphore,
    categoryId: String,
    mergedCategoryMatch: PlaylistCategory?,
    source: SourceCreds,
    type: String,
    client: PlaylistApiClient,
    sourceMode: String,
    sourceItemsByCode: ConcurrentHashMap<String, List<StreamItem>>,
    action: String,
    lastPartialPublishedAt: AtomicLong,
    partialUpdateIntervalNanos: Long,
    activeSources: List<SourceCreds>,
    onPartialResult: ((List<StreamItem>) -> Unit)?,
    search: String
) {
    // Every early exit below uses return@withPermit, so the permit is released on all paths,
    // including failures.
    requestSemaphore.withPermit {
        try {
            // With a merged category match, only sources that own a category ID for it are requested.
            val sourceCategoryId = mergedCategoryMatch
                ?.allIds
                ?.get(source.code)
                ?.takeIf { it.isNotEmpty() }
                ?: if (mergedCategoryMatch == null) categoryId else return@withPermit

            // Caches this source's streams and publishes the combined list at most once per interval.
            suspend fun storeAndPublish(parsedItems: List<StreamItem>) {
                // The mode check ignores case. The merged category list comes from the client's
                // category cache when present and is fetched otherwise.
                val streamsToCache = if (sourceMode.equals("merged", true)) {
                    // In merged mode, source-specific category IDs are mapped to the merged category IDs.
                    val modeCategories = client.categoryCache["cat_" + type + "_" + client.cacheModeKey(sourceMode)]?.first
                        ?: client.getCategories(type, sourceMode)
                    // Builds a map from source-local category ID to merged category ID, dropping
                    // null or blank keys. For example, a merged category with categoryId "m5" and
                    // allIds {"A" to "12"} turns an item from source A with categoryId "12" into
                    // "m5". IDs with no match keep their original value.
                    val categoryIds = modeCategories
                        .associateBy(
                            { it.allIds[source.code] },
                            { it.categoryId }
                        )
                        .filterKeys { !it.isNullOrBlank() }
                    parsedItems.map { item ->
                        item.copy(categoryId = categoryIds[item.categoryId] ?: item.categoryId)
                    }
                } else {
                    parsedItems
                }

                // Storing the list and the check-and-set of the timestamp share one lock on the
                // map. Without it, two sources could pass the interval check together and both
                // publish.
                val streamsToEmit = synchronized(sourceItemsByCode) {
                    sourceItemsByCode[source.code] = streamsToCache

                    val last = lastPartialPublishedAt.get()
                    val now = System.nanoTime()
                    // A zero timestamp means nothing has been published yet, so the first result
                    // always goes out. For example, with a 500 ms interval (500_000_000 ns) and a
                    // last publish 300 ms ago, this returns null. The stored list then only
                    // appears in a later combined publish.
                    if (last == 0L || (now - last) >= partialUpdateIntervalNanos) {
                        lastPartialPublishedAt.set(now)
                        client.combineSourceStreams(activeSources, sourceItemsByCode, type, sourceMode)
                    } else {
                        null
                    }
                }

                // Nothing is published once this coroutine has been cancelled.
                if (streamsToEmit?.isNotEmpty() == true) {
                    // Throws CancellationException if the scope was cancelled after the lock was
                    // released; the exception is rethrown below.
                    coroutineContext.ensureActive()
                    try {
                        // The source's list is already cached at this point, so a throwing
                        // callback is only logged and does not fail the fetch.
                        onPartialResult?.invoke(client.filterStreamsBySearch(streamsToEmit, search))
                    } catch (e: Throwable) {
                        Log.w("IraqMaxProApi", "Partial $type update failed (${e.javaClass.simpleName})")
                    }
                }
            }

            if (source.isStalker()) {
                // Locale.ROOT keeps the lowercase mapping independent of the device locale. Any
                // type other than vod or series is fetched as live channels.
                val streams = when (type.lowercase(Locale.ROOT)) {
                    "vod" -> client.stalkerClient.getVodStreams(
                        source.dns,
                        source.username,
                        source.code,
                        sourceCategoryId
                    )
                    "series" -> client.stalkerClient.getSeriesStreams(
                        source.dns,
                        source.username,
                        source.code,
                        sourceCategoryId
                    )
                    else -> client.stalkerClient.getChannels(
                        source.dns,
                        source.username,
                        source.code,
                        sourceCategoryId
                    )
                }
                storeAndPublish(streams)
            } else {
                // An empty ID or "all" sends no category_id parameter, so the whole list is
                // requested.
                val extraParams = if (sourceCategoryId.isNotEmpty() && sourceCategoryId != "all") {
                    mapOf("category_id" to sourceCategoryId)
                } else {
                    emptyMap()
                }

                val normalizedUrl = client.buildPlayerApiUrl(
                    source.dns,
                    source.username,
                    source.password,
                    action,
                    extraParams
                )
                // An empty URL means the request cannot be built, and the source is skipped
                // without logging.
                if (normalizedUrl.isEmpty()) {
                    return@withPermit
                }

                val request = Request.Builder()
                    .url(normalizedUrl)
                    .build()

                // The body is streamed into Gson instead of being read into a string first.
                client.contentDataClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w("IraqMaxProApi", "$type list request failed for source ${source.code}: HTTP ${response.code}")
                        return@withPermit
                    }
                    val body = response.body ?: return@withPermit
                    // InputStreamReader without an explicit charset decodes with the platform
                    // default charset.
                    val reader = InputStreamReader(body.byteStream())
                    val rawJsonElement: JsonElement? = try {
                        client.gson.fromJson(reader, JsonElement::class.java)
                    } catch (e: Exception) {
                        Log.w("IraqMaxProApi", "Could not parse $type list from source ${source.code} (${e.javaClass.simpleName})")
                        null
                    }

                    // Responses that are valid JSON but not an array are logged and leave the
                    // cached entry for this source untouched.
                    if (rawJsonElement != null && rawJsonElement.isJsonArray) {
                        storeAndPublish(client.parseSourceStreams(source, rawJsonElement.asJsonArray, type))
                    } else {
                        Log.w("IraqMaxProApi", "$type list from source ${source.code} was not a JSON array")
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it propagates instead of being logged as a request
            // failure by the catch below.
            throw e
        } catch (e: Exception) {
            Log.w("IraqMaxProApi", "$type list request failed for source ${source.code} (${e.javaClass.simpleName})")
        }
    }
}
