/*
 * Returns the full text that a regex matched.
 */
package iraq.max.pro.data.network

internal object MatchResultValue : (kotlin.text.MatchResult) -> String {
    override fun invoke(it: kotlin.text.MatchResult): String = it.value
}
