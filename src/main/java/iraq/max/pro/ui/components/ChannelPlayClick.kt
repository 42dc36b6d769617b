/*
 * Starts playback of the captured channel when its card is tapped, and ignores the argument passed
 * in.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager

internal class ChannelPlayClick(
    private val playerManager: ExoPlayerManager,
    private val channel: StreamItem
) : (StreamItem) -> Unit {
    override fun invoke(clicked: StreamItem) {
        // Passes the name, main, backup and alternate streams, with the fixed string "live" last.
        playerManager.play(
            channel.name,
            channel.streamUrl,
            channel.backupUrl,
            channel.alternateStreams,
            "live"
        )
    }
}
