/*
 * Binds one StreamItem to a channel-click callback so that invoke() needs no arguments.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

class ChannelCardChannelClick(
    private val onChannelClick: (StreamItem) -> Unit,
    private val item: StreamItem
) {
    operator fun invoke() {
        onChannelClick(item)
    }
}
