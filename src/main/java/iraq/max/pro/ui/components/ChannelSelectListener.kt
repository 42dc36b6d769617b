/*
 * Handles a channel pick: the supplied callback takes the channel if present, otherwise the player
 * starts it as live playback; the channel drawer closes either way.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager

internal class ChannelSelectListener(
    private val onSelectChannel: ((StreamItem) -> Unit)?,
    private val playerManager: ExoPlayerManager,
    private val showChannelDrawer: MutableState<Boolean>,
) : (StreamItem) -> Unit {
    override fun invoke(ch: StreamItem) {
        // The fallback passes a blank or missing backup link as null.
        if (onSelectChannel != null) onSelectChannel.invoke(ch)
        else playerManager.play(ch.name, ch.streamUrl, targetBackup(ch), ch.alternateStreams, "live")
        showChannelDrawer.value = false
    }
}

/** The channel's backup link, when it has one. */
internal fun targetBackup(channel: StreamItem): String? = channel.backupUrl?.takeIf { it.isNotBlank() }
