package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem

/** Maps a lazy list index to the content type of the item at that position. */
internal class WideContentTypeAt(
    private val contentType: (StreamItem) -> Any?,
    private val items: List<StreamItem>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
