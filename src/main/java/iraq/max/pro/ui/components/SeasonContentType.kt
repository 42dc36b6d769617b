/*
 * Turns a per-season content-type function into an index lookup by reading the season at that
 * index in items.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.SeasonInfo

private class SeasonContentType(
    private val contentType: (SeasonInfo) -> Any?,
    private val items: List<SeasonInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
