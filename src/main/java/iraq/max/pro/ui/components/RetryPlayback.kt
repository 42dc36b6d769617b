package iraq.max.pro.ui.components

import iraq.max.pro.player.ExoPlayerManager
import kotlin.jvm.internal.Lambda

internal class RetryPlayback(
    private val playerManager: ExoPlayerManager,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Delegates entirely to the manager; this lambda keeps no retry state.
        playerManager.retry()
    }
}
