package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

/**
 * The index in the key keeps two entries with the same id apart. For example, id 7 at index 3
 * gives "ch_7_3".
 */
internal object ChannelKey : (Int, StreamItem) -> Any {
    override fun invoke(index: Int, item: StreamItem): Any =
        "ch_${item.id}_$index"
}
