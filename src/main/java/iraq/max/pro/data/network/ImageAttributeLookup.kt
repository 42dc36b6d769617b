package iraq.max.pro.data.network

/** Resolves an attribute value from a parsed image element. */
internal class ImageAttributeLookup(
    private val image: YallaMatchesRepository.HtmlElement,
) : (String) -> String? {
    /**
     * Returns null when the image element lacks that attribute.
     */
    override fun invoke(name: String): String? = image.attributes[name]
}
