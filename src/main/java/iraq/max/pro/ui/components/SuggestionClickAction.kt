/*
 * A click callback that submits one fixed suggestion string as the new search query.
 */
package iraq.max.pro.ui.components

internal class SuggestionClickAction(
    private val onSearchQueryChange: (String) -> Unit,
    private val suggestion: String
) : () -> Unit {
    override fun invoke() {
        onSearchQueryChange(suggestion)
    }
}
