/*
 * Builds the seek bar's change handler. Changes are ignored while it is not interactive.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import iraq.max.pro.player.ExoPlayerManager

internal fun SeekChangeHandler(
    isInteractive: Boolean,
    playerManager: ExoPlayerManager,
    controlsInteractionState: MutableState<Int>
): (Float) -> Unit = { value ->
    if (isInteractive) {
        // The Float is truncated to a Long position, so 1234.9 becomes 1234.
        playerManager.seekTo(value.toLong())
        controlsInteractionState.value = controlsInteractionState.value + 1
    }
}
