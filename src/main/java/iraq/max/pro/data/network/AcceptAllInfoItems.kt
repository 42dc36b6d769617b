package iraq.max.pro.data.network

/** Accepts every info item element. */
internal object AcceptAllInfoItems : (Map<String, String>) -> Boolean {
    /**
     * Always true, so every info item is kept whatever its attributes.
     */
    override fun invoke(it: Map<String, String>): Boolean = true
}
