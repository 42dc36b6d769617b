package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

/**
 * The index suffix keeps keys distinct when an id repeats, e.g. "abc_0", "abc_1".
 */
val ChannelKey: (Int, StreamItem) -> Any = { index, item ->
    item.id + "_" + index
}
