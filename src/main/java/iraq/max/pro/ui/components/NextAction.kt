/*
 * Builds the "next" button action: seekable content skips forward, otherwise the following channel
 * is picked and passed to the callback, and the shared interaction counter is bumped.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager

internal fun NextAction(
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

/**
 * Plays the channel [offset] places from the one now playing (found by its title), wrapping round
 * the list.
 */
internal fun playAdjacentChannel(
    channels: List<StreamItem>,
    playerManager: ExoPlayerManager,
    onSelectChannel: (StreamItem) -> Unit,
    currentTitleState: State<String>,
    controlsInteractionState: MutableState<Int>,
    offset: Int
) {
    // An empty list does nothing, which also keeps floorMod from dividing by zero.
    if (channels.isEmpty()) return
    val index = channels.indexOfFirst { it.name == currentTitleState.value }
    // A title not found (index -1) counts as position 0. floorMod wraps both ways: with size 5,
    // index 4 and offset 1 gives 0, and index 0 and offset -1 gives 4.
    val next = channels[Math.floorMod((if (index < 0) 0 else index) + offset, channels.size)]
    onSelectChannel(next)
    controlsInteractionState.value = controlsInteractionState.value + 1
}
