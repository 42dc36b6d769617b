/*
 * Adapts a per-item key function to index lookup through items[index].
 */
package iraq.max.pro.ui.components

class ItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) =
        key(items[index])
}
