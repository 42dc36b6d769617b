/*
 * Lists the fixed navigation destinations, each with the route string that MainScreenRouteContent
 * matches on.
 */
package iraq.max.pro.ui.navigation

sealed class Screen(val route: String) {
    object Live : Screen("live")
    object Movies : Screen("movies")
    object Series : Screen("series")
    object Matches : Screen("matches")
    object Favorites : Screen("favorites")
    object Settings : Screen("settings")
}
