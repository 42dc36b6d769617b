/*
 * Turns an index-and-item key function into an index-only lookup over items.
 */
package iraq.max.pro.ui.screens

internal class ItemKeys(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
