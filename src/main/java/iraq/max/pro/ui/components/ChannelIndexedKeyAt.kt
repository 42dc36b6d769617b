/*
 * Builds a lazy-list key from an index and the item at it.
 */
package iraq.max.pro.ui.components

internal class ChannelIndexedKeyAt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
