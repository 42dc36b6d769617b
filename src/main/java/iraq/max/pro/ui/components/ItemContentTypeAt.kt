/*
 * Maps an index to a content type by applying the function to the item there.
 */
package iraq.max.pro.ui.components

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
