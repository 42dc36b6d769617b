package iraq.max.pro.data.network

/** Accepts every element regardless of attributes. */
internal object AcceptAllAttributes : (Map<String, String>) -> Boolean {
    /**
     * Always true and ignores the attributes, so every element is kept.
     */
    override fun invoke(it: Map<String, String>): Boolean = true
}
