package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

/**
 * The "mv_" prefix keeps movie keys apart from "ch_" channel keys. Id 7 at index 3 gives "mv_7_3".
 */
internal object MovieKey : (Int, StreamItem) -> Any {
    override fun invoke(index: Int, item: StreamItem): Any =
        "mv_${item.id}_$index"
}
