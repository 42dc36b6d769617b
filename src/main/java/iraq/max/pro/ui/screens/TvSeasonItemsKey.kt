/*
 * Turns an item-based key function into one that looks items up by index.
 */
package iraq.max.pro.ui.screens

class TvSeasonItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
