package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem

/** Maps a lazy list index to the key of the item at that position. */
internal class CardKeyAt(
    private val key: (StreamItem) -> Any,
    private val items: List<StreamItem>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
