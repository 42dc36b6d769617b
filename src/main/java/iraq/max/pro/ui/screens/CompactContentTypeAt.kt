/*
 * Turns a per-item content-type function into an index lookup on items; an index outside the list
 * throws.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem

class CompactContentTypeAt(
    private val contentType: (StreamItem) -> Any?,
    private val items: List<StreamItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
