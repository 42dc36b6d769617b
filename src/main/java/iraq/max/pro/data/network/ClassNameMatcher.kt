package iraq.max.pro.data.network

/** Matches an element whose class list contains [className]. */
internal class ClassNameMatcher(private val className: String) : (Map<String, String>) -> Boolean {
    /**
     * Exact, case-sensitive token match, so substrings or other casings of the class never match.
     */
    override fun invoke(attributes: Map<String, String>): Boolean =
        (attributes["class"] ?: "").split(Regex("\\s+")).contains(className)
}
