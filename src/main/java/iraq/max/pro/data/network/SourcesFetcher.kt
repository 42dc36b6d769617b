/*
 * Fetches the content source for every code at the same time in the caller's scope, and the
 * semaphore limits how many requests run at once. Results keep the order of the codes and may hold
 * nulls.
 */
package iraq.max.pro.data.network

import iraq.max.pro.data.model.SourceCreds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class SourcesFetcher(
    private val codes: List<String>,
    private val sourceSemaphore: Semaphore,
    private val client: PlaylistApiClient
) {
    /**
     * awaitAll fails as soon as any fetch throws.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<SourceCreds?> =
        codes.map { code ->
            scope.async { sourceSemaphore.withPermit { client.getContentSource(code) } }
        }.awaitAll()
}
