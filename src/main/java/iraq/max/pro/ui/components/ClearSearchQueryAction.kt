/*
 * Clears the search by passing an empty string to the query callback.
 */
package iraq.max.pro.ui.components

private class ClearSearchQueryAction(
    private val onSearchQueryChange: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSearchQueryChange("")
    }
}
