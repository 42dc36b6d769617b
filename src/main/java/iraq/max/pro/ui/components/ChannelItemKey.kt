/*
 * Turns an (index, item) key function into an index-only lambda by reading items[index] first.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

class ChannelItemKey(
    private val key: (Int, StreamItem) -> Any,
    private val items: List<StreamItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
