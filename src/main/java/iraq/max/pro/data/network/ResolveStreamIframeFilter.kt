package iraq.max.pro.data.network

/**
 * Accepts every header map, so invoking it always returns true.
 */
internal object ResolveStreamIframeFilter : (Map<String, String>) -> Boolean {
    override fun invoke(headers: Map<String, String>): Boolean = true
}
