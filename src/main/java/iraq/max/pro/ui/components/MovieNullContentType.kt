package iraq.max.pro.ui.components

/**
 * Gives every movie the same content type.
 */
internal class MovieNullContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only the index lookup is performed; no content type is assigned.
        items[index]
        // Null for every index; an index outside items still throws first.
        return null
    }
}
