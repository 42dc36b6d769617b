package iraq.max.pro.data.network

/** Matches an element whose class list contains ALL of [requiredClasses]. */
internal class RequiredClassesMatcher(
    private val requiredClasses: Set<String>,
) : (Map<String, String>) -> Boolean {
    /**
     * Blank tokens are dropped, and an empty requiredClasses set matches every element.
     */
    override fun invoke(attributes: Map<String, String>): Boolean =
        (attributes["class"] ?: "")
            .split(Regex("\\s+"))
            .filter(String::isNotBlank)
            .toSet()
            .containsAll(requiredClasses)
}
