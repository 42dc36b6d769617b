/*
 * Switches the shared current route to the matches screen when invoked.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState

internal class MatchesRouteOpen(private val currentRoute: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentRoute.value = Screen.Matches.route
    }
}
