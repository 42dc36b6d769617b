/*
 * Adapts playChannel to a card callback that ignores its argument and always plays the channel
 * captured at construction.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager

internal class CardPlayClick(
    private val channel: StreamItem,
    private val playerManager: ExoPlayerManager,
) : (StreamItem) -> Unit {
    override fun invoke(it: StreamItem) {
        playChannel(channel, playerManager)
    }
}
