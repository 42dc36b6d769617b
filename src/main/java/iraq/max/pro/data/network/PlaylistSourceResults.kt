/*
 * Fetches credentials for each source code concurrently through the client, passing the shared
 * semaphore to every fetch.
 */
package iraq.max.pro.data.network

import iraq.max.pro.data.model.SourceCreds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * The results keep the order of codes, and an empty list gives an empty result.
 */
internal suspend fun CoroutineScope.fetchSourceResults(
    codes: List<String>,
    sourceSemaphore: Semaphore,
    client: PlaylistApiClient,
    forceRefresh: Boolean
): List<SourceCreds> = codes.map { code ->
    async { client.fetchSourceLimited(sourceSemaphore, code, forceRefresh) }
}.awaitAll()
