/*
 * Maps a list index to the key of the item at that index; the index must be inside items.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem

class CompactKeyAt(
    private val key: (StreamItem) -> Any?,
    private val items: List<StreamItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
