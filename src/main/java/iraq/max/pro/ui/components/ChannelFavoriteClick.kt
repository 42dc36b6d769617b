/*
 * Turns a channel's favorite tap into a call to toggleFavoriteItem.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.StreamItem

internal class ChannelFavoriteClick(
    private val channel: StreamItem,
    private val prefs: PreferencesManager
) : (StreamItem) -> Unit {
    override fun invoke(clicked: StreamItem) {
        // The clicked argument is ignored, and the channel captured at construction is used.
        toggleFavoriteItem(channel, prefs)
    }
}
