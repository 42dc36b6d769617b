package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

class ChannelItemContentType(
    private val items: List<StreamItem>
) : (Int) -> Any? {
    /**
     * Returning null for every index puts all items in one reuse group.
     */
    override fun invoke(index: Int): Any? {
        // All items share the same (null) content type; the lookup only checks the index.
        items[index]
        return null
    }
}
