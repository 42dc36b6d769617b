/*
 * Binds one channel to a selection callback as a no-argument click handler.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

fun ChannelClick(
    onChannelSelect: (StreamItem) -> Unit,
    channel: StreamItem,
): () -> Unit {
    return ({ onChannelSelect(channel) })
}
