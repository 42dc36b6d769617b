package iraq.max.pro.data.network

/** Matches elements whose class list contains the `RS-goals` token. */
internal object GoalsClassPredicate : (Map<String, String>) -> Boolean {
    /**
     * Case-sensitive token match, so "rs-goals" or "RS-goals-x" do not match.
     */
    override fun invoke(attrs: Map<String, String>): Boolean =
        (attrs["class"] ?: "").split(Regex("\\s+")).contains("RS-goals")
}
