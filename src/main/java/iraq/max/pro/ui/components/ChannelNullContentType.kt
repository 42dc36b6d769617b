package iraq.max.pro.ui.components

/**
 * Gives every channel the same content type.
 */
internal class ChannelNullContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only the index lookup is performed; no content type is assigned.
        items[index]
        // Null for every index; an index outside items still throws first.
        return null
    }
}
