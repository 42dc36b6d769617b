/*
 * Click handler that plays the channel captured at construction as a live stream; the item passed
 * to it is ignored.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager

internal class PlayChannelAction(
    private val playerManager: ExoPlayerManager,
    private val channel: StreamItem,
) : (StreamItem) -> Unit {
    override fun invoke(it: StreamItem) {
        // Backup and alternate streams are passed along with the main URL.
        playerManager.play(
            channel.name,
            channel.streamUrl,
            channel.backupUrl,
            channel.alternateStreams,
            "live"
        )
    }
}
