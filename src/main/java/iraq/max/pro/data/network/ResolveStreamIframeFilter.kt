/*
 * Predicate over an attribute map that accepts every map given.
 */
package iraq.max.pro.data.network

internal object ResolveStreamIframeFilter : (Map<String, String>) -> Boolean {
    override fun invoke(attrs: Map<String, String>): Boolean = true
}
