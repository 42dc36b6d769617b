/*
 * Adapts an AppUpdater into a suspending callback of a CoroutineScope; each invocation calls the
 * updater's retryDownload.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.update.AppUpdater
import kotlinx.coroutines.CoroutineScope

internal class ButtonStartDownload(
    private val updater: AppUpdater,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        updater.retryDownload()
    }
}
