/*
 * Flips search between open and closed. Only closing empties the query, so opening search keeps
 * whatever text the query already held.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState

internal class SearchToggleClick(
        private val isSearchActive: MutableState<Boolean>,
        private val searchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        isSearchActive.value = !isSearchActive.value
        if (!isSearchActive.value) {
            searchQuery.value = ""
        }
    }
}
