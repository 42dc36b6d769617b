/*
 * Accepts anchors whose class list has aplr-link in any letter case, or whose href contains ?serv=
 * or &serv= ignoring case.
 */
package iraq.max.pro.data.network

internal object ServerTabAnchorFilter : (Map<String, String>) -> Boolean {
    override fun invoke(attrs: Map<String, String>): Boolean {
        val classes = attrs["class"].orEmpty().lowercase().split(Regex("\\s+"))
        val href = attrs["href"].orEmpty()
        return "aplr-link" in classes ||
            href.contains("?serv=", ignoreCase = true) || href.contains("&serv=", ignoreCase = true)
    }
}
