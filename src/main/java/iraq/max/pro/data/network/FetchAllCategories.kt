/*
 * Fetches one content type's category lists from every source in parallel and merges them into a
 * shared map keyed by lowercased, trimmed category name. Each source runs as its own async task
 * behind the caller's semaphore. Stalker sources go through the Stalker client, and other sources
 * go through a player API URL whose JSON array is parsed here. Each category found is merged with
 * compute, which adds the source code and its id to the shared entry, records a per-source
 * id-to-name mapping, and in ALL mode bumps a per-name count. An exception in one source is logged
 * so the other sources still finish.
 */
package iraq.max.pro.data.network

import android.util.Log
import com.google.gson.JsonElement
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SourceCreds
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request

/**
 * Results are added to the caller's mapData rather than returned, so entries already in it are
 * merged with, not replaced. The function returns once every source's task has completed.
 */
internal suspend fun PlaylistApiClient.fetchAllCategories(
    scope: CoroutineScope,
    sources: List<SourceCreds>,
    semaphore: Semaphore,
    type: String,
    mapData: ConcurrentHashMap<String, PlaylistCategory>,
    action: String,
    mode: String
) {
    sources.map { source ->
        scope.async {
            // No more sources are fetched at once than the semaphore has permits; the others wait
            // here.
            semaphore.withPermit {
                try {
                    if (source.isStalker()) {
                        // Any type other than vod or series, compared case-insensitively, falls
                        // back to live categories.
                        val cats = when (type.lowercase()) {
                            "vod" -> stalkerClient.getVodCategories(source.dns, source.username, source.code)
                            "series" -> stalkerClient.getSeriesCategories(source.dns, source.username, source.code)
                            else -> stalkerClient.getCategories(source.dns, source.username, source.code)
                        }
                        cats.forEach { cat ->
                            // .trim() على الاسم في المفتاح لمنع تكرار "Sports" و"Sports  "
                            val safeName = cat.categoryName.lowercase().trim()
                            val mappingKey = "${source.code}_${cat.categoryId.lowercase()}"
                            // compute runs the merge atomically per key, so two sources finishing
                            // together cannot both create an entry for one name. The first
                            // category seen becomes the stored object, and later ones only add to
                            // it.
                            mapData.compute(safeName) { _, existing ->
                                val merged = existing ?: cat
                                // The count is keyed by the stored entry's name, so Sports from
                                // one source and "sports " from another both add to the Sports
                                // count, giving 2.
                                if (mode == "ALL") fetchedStalkerCounts[merged.categoryName] = (fetchedStalkerCounts[merged.categoryName] ?: 0) + 1
                                if (!merged.sourceCodes.contains(source.code)) merged.sourceCodes.add(source.code)
                                // If one source lists two categories with the same name, the later
                                // id replaces the earlier one.
                                merged.allIds[source.code] = cat.categoryId
                                categoryMappings[mappingKey] = cat.categoryName
                                merged
                            }
                        }
                    } else {
                        val url = buildPlayerApiUrl(source.dns, source.username, source.password, action)
                        if (url.isNotEmpty()) {
                            contentDataClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                                if (resp.isSuccessful) {
                                    resp.body?.byteStream()?.let { inStr ->
                                        val elem = try {
                                            // A body that is not valid JSON is logged and becomes
                                            // null, which then also reaches the not-an-array
                                            // warning below.
                                            gson.fromJson(InputStreamReader(inStr), JsonElement::class.java)
                                        } catch (e: Exception) {
                                            Log.w("IraqMaxProApi", "Could not parse $type categories from source ${source.code} (${e.javaClass.simpleName})")
                                            null
                                        }
                                        if (elem != null && elem.isJsonArray) {
                                            elem.asJsonArray.forEach { item ->
                                                if (item.isJsonObject) {
                                                    val jObj = item.asJsonObject
                                                    val safeId = getSafeString(jObj, "category_id")
                                                    val safeName = getSafeString(jObj, "category_name")
                                                    // Entries without a name are dropped, since the name
                                                    // is the merge key.
                                                    if (safeName.isNotEmpty()) {
                                                        // نفس الـ trim لمنع التكرار
                                                        val safeNameKey = safeName.lowercase().trim()
                                                        // Unlike the Stalker branch, the id in this key
                                                        // keeps its original case.
                                                        val mappingKey = "${source.code}_$safeId"
                                                        mapData.compute(safeNameKey) { _, existing ->
                                                            val merged = existing ?: PlaylistCategory(safeId, safeName)
                                                            if (mode == "ALL") fetchedProviderCounts[merged.categoryName] = (fetchedProviderCounts[merged.categoryName] ?: 0) + 1
                                                            if (!merged.sourceCodes.contains(source.code)) merged.sourceCodes.add(source.code)
                                                            merged.allIds[source.code] = safeId
                                                            categoryMappings[mappingKey] = safeName
                                                            merged
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            Log.w("IraqMaxProApi", "$type categories from source ${source.code} were not a JSON array")
                                        }
                                    }
                                } else {
                                    Log.w("IraqMaxProApi", "$type categories request failed for source ${source.code}: HTTP ${resp.code}")
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so cancelling the scope stops the task instead of
                    // being logged as a source failure.
                    if (e is CancellationException) throw e
                    Log.w("IraqMaxProApi", "$type categories request failed for source ${source.code} (${e.javaClass.simpleName})")
                }
            }
        }
    }.awaitAll()
}
