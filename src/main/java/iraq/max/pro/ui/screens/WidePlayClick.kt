package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager

/**
 * Click handler bound to one channel when the item is built.
 */
internal class WidePlayClick(
    private val channel: StreamItem,
    private val playerManager: ExoPlayerManager
) : (StreamItem) -> Unit {
    // The passed item is ignored; the captured channel is played.
    override fun invoke(item: StreamItem) {
        playChannel(channel, playerManager)
    }
}
