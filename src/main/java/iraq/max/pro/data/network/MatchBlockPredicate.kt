/*
 * Accepts elements whose whitespace-separated class list holds exactly AY_Match, so a class of
 * only AY_Matches fails.
 */
package iraq.max.pro.data.network

internal object MatchBlockPredicate : (Map<String, String>) -> Boolean {
	override fun invoke(attrs: Map<String, String>): Boolean {
		return (attrs["class"] ?: "")
			.split(Regex("\\s+"))
			.any { it == "AY_Match" }
	}
}
