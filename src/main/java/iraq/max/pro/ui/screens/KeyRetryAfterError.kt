/*
 * Adapts an AppUpdater into a suspending callback of a CoroutineScope; invoking it calls the
 * updater's retryDownload.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.update.AppUpdater
import kotlinx.coroutines.CoroutineScope

internal class KeyRetryAfterError(
    private val updater: AppUpdater,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        updater.retryDownload()
    }
}
