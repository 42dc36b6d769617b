package iraq.max.pro.data.network

// ====================== دوال مساعدة ======================
/** Orders source/profile codes by numeric value. Accepts both plain numeric codes and labels such as M1/Q10. */
internal object SourceCodeComparator : Comparator<String> {
    private val labeledCode = Regex("""^[MQ](\d+)$""", RegexOption.IGNORE_CASE)

    private val String.numericProfileValue: Long?
        get() = toLongOrNull() ?: labeledCode.matchEntire(this)?.groupValues?.get(1)?.toLongOrNull()

    /**
     * Numeric codes sort before non-numeric ones, which fall back to string order, e.g. 2 < M10 <
     * Q11 < abc. M1 and 1 compare equal.
     */
    override fun compare(a: String, b: String): Int {
        val left = a.numericProfileValue
        val right = b.numericProfileValue
        return when {
            left != null && right != null -> left.compareTo(right)
            left != null -> -1
            right != null -> 1
            else -> a.compareTo(b)
        }
    }
}
