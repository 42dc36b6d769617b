package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager

private fun NextAction(
    playerManager: ExoPlayerManager,
    isSeekableState: State<Boolean>,
    channels: List<StreamItem>,
    onSelectChannel: (StreamItem) -> Unit,
    currentTitleState: State<String>,
    controlsInteractionState: MutableState<Int>
): () -> Unit = {
    if (isSeekableState.value) {
        playerManager.seekForward()
    } else {
        // Without seeking, the button moves one position forward in the channel list.
        playAdjacentChannel(
            channels = channels,
            playerManager = playerManager,
            onSelectChannel = onSelectChannel,
            currentTitleState = currentTitleState,
            controlsInteractionState = controlsInteractionState,
            offset = 1
        )
    }
}
