package iraq.max.pro.ui.screens

internal class ItemContentTypes(
    private val items: List<Any>,
) : (Int) -> Any? {
    // No content type is set; the item is only looked up.
    override fun invoke(i: Int): Any? {
        // An out-of-range index still throws here, although null is returned.
        items[i]
        return null
    }
}
