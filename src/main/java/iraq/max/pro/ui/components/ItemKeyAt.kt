/*
 * Maps an index to a key by applying the key function to the item there.
 */
package iraq.max.pro.ui.components

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
