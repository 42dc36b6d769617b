/*
 * Turns an index into a caller-defined key for the series item at that index.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

class SeriesItemKey(
    private val key: (index: Int, item: StreamItem) -> Any,
    private val items: List<StreamItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
