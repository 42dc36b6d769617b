/*
 * Turns a per-item content-type function into an index-based one by reading items[index].
 */
package iraq.max.pro.ui.components

class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        contentType(items[index])
}
