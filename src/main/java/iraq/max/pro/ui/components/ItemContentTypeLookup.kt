/*
 * Adapts a per-item content-type function into a lookup by list index; an out-of-range index
 * throws.
 */
package iraq.max.pro.ui.components

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
