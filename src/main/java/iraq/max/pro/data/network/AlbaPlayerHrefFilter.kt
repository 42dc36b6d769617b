/*
 * Accepts attribute maps whose href contains albaplayer in any letter case; a missing href is
 * rejected.
 */
package iraq.max.pro.data.network

internal object AlbaPlayerHrefFilter : (Map<String, String>) -> Boolean {
	override fun invoke(attrs: Map<String, String>): Boolean {
		val href = attrs["href"] ?: ""
		return href.contains("albaplayer", ignoreCase = true)
	}
}
