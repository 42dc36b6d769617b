/*
 * Calls getSource while holding one permit of the given semaphore, capping how many such calls run
 * at once.
 */
package iraq.max.pro.data.network

import iraq.max.pro.data.model.SourceCreds
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun PlaylistApiClient.fetchSourceLimited(
    sourceSemaphore: Semaphore,
    code: String,
    forceRefresh: Boolean,
): SourceCreds {
    sourceSemaphore.withPermit { return getSource(code, forceRefresh) }
}
