/*
 * Picks the composable screen for a route string and passes each screen the shared view models,
 * preferences, player manager and current search text. Screen callbacks write to the MutableState
 * holders it receives. Setting currentRoute switches the visible screen, and the Settings callback
 * sets isTelegramFromSettings and showTelegramModal. The caller owns those states and calls invoke
 * again with the new route.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.screens.FavoritesScreen
import iraq.max.pro.ui.screens.LiveTvScreen
import iraq.max.pro.ui.screens.MatchesScreen
import iraq.max.pro.ui.screens.MoviesScreen
import iraq.max.pro.ui.screens.SeriesScreen
import iraq.max.pro.ui.screens.SettingsScreen
import iraq.max.pro.ui.viewmodel.FavoritesViewModel
import iraq.max.pro.ui.viewmodel.LiveTvViewModel
import iraq.max.pro.ui.viewmodel.MatchesViewModel
import iraq.max.pro.ui.viewmodel.MoviesViewModel
import iraq.max.pro.ui.viewmodel.SeriesViewModel
import iraq.max.pro.ui.viewmodel.SettingsViewModel

internal class MainScreenRouteContent(
    private val liveTvViewModel: LiveTvViewModel,
    private val prefs: PreferencesManager,
    private val playerManager: ExoPlayerManager,
    private val matchesViewModel: MatchesViewModel,
    private val isTvMode: Boolean,
    private val moviesViewModel: MoviesViewModel,
    private val seriesViewModel: SeriesViewModel,
    private val favoritesViewModel: FavoritesViewModel,
    private val settingsViewModel: SettingsViewModel,
    private val searchQuery: MutableState<String>,
    private val currentRoute: MutableState<String>,
    private val isTelegramFromSettings: MutableState<Boolean>,
    private val showTelegramModal: MutableState<Boolean>,
) {
    /**
     * Called like a function with the route. A route that matches no Screen renders nothing,
     * because the when has no else branch.
     */
    @Composable
    operator fun invoke(route: String) {
        when (route) {
            // Reading searchQuery.value during composition makes the Live, Movies and Series
            // screens recompose with the new text whenever the query changes. The remembered
            // lambda keeps one callback instance across recompositions, and calling it sends the
            // user to Matches.
            Screen.Live.route -> LiveTvScreen(
                liveTvViewModel,
                prefs,
                playerManager,
                searchQuery.value,
                remember { { currentRoute.value = Screen.Matches.route } },
            )
            // The LivePlay instance is created once while the Matches branch stays in composition,
            // not again on each recomposition.
            Screen.Matches.route -> MatchesScreen(
                matchesViewModel,
                remember { LivePlay(playerManager) },
                isTvMode = isTvMode,
            )
            Screen.Movies.route -> MoviesScreen(moviesViewModel, prefs, playerManager, searchQuery.value)
            Screen.Series.route -> SeriesScreen(seriesViewModel, prefs, playerManager, searchQuery.value)
            // Each Favorites callback first sets the chosen item on the target view model and then
            // switches the route. The Series or Movies screen therefore already has that item
            // selected when it composes.
            Screen.Favorites.route -> FavoritesScreen(
                viewModel = favoritesViewModel,
                playerManager = playerManager,
                onOpenSeries = { series ->
                    seriesViewModel.selectSeries(series)
                    currentRoute.value = Screen.Series.route
                },
                onOpenMovie = { movie ->
                    moviesViewModel.showMovieDetails(movie)
                    currentRoute.value = Screen.Movies.route
                },
            )
            // Opening Telegram from settings marks the source before showing the modal
            Screen.Settings.route -> SettingsScreen(
                settingsViewModel,
                remember {
                    {
                        isTelegramFromSettings.value = true
                        showTelegramModal.value = true
                    }
                },
            )
        }
    }
}
