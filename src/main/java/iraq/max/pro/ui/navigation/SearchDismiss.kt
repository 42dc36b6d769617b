/*
 * Closes search and empties its query in one step, whatever the current state, so calling it twice
 * changes nothing.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState

internal class SearchDismiss(
        private val isSearchActive: MutableState<Boolean>,
        private val searchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        isSearchActive.value = false
        searchQuery.value = ""
    }
}
