/*
 * Writes each text change from the drawer's search field into the shared query state.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState

internal class DrawerSearchQueryChange(private val searchQuery: MutableState<String>) :
        (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
