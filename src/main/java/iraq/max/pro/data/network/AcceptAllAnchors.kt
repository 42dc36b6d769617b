package iraq.max.pro.data.network

/** Accepts every anchor element. */
internal object AcceptAllAnchors : (Map<String, String>) -> Boolean {
    /**
     * Always true, so every anchor is kept whatever its attributes.
     */
    override fun invoke(it: Map<String, String>): Boolean = true
}
