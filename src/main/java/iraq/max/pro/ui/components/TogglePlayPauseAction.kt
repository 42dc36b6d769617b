/*
 * Builds the play/pause tap action, which toggles playback and then bumps the shared interaction
 * counter.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import iraq.max.pro.player.ExoPlayerManager

internal fun TogglePlayPauseAction(
    playerManager: ExoPlayerManager,
    controlsInteractionState: MutableState<Int>
): () -> Unit = {
    playerManager.togglePlayPause()
    controlsInteractionState.value = controlsInteractionState.value + 1
}
