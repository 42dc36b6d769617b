/*
 * Invoking it calls retry on the player manager.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.player.ExoPlayerManager

internal class RetryPlayback(
    private val playerManager: ExoPlayerManager,
) : () -> Unit {
    override fun invoke() {
        playerManager.retry()
    }
}
