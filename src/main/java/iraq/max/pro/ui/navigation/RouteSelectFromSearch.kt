/*
 * Navigates to a route picked from search. If search is open, it is first closed and its query
 * emptied; if search is already closed, the query is left untouched.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState

internal class RouteSelectFromSearch(
        private val isSearchActive: MutableState<Boolean>,
        private val searchQuery: MutableState<String>,
        private val currentRoute: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(route: String) {
        if (isSearchActive.value) {
            isSearchActive.value = false
            searchQuery.value = ""
        }
        currentRoute.value = route
    }
}
