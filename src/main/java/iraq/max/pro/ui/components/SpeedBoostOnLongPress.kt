/*
 * Turns on temporary 2x speed on a long press, but only while the screen is unlocked and playback
 * is playing; the press offset is ignored.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.player.PlaybackStatus

internal class SpeedBoostOnLongPress(
    private val playerManager: ExoPlayerManager,
    private val isScreenLocked: MutableState<Boolean>,
    private val playbackStatus: State<PlaybackStatus>,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        // In any other state the speed is left unchanged.
        if (!isScreenLocked.value && playbackStatus.value == PlaybackStatus.PLAYING) {
            playerManager.setTemporary2xSpeed(true)
        }
    }
}
