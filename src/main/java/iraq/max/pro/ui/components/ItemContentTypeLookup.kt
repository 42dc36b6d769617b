package iraq.max.pro.ui.components

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same position mapping for content type; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
