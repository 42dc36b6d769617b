/*
 * Composes the app shell: header, route content or search, bottom bar, the favourites and
 * first-run dialogs, and the fullscreen player. Navigation is a remembered route string passed to
 * a prebuilt route renderer, and search replaces that renderer while active. Navigation and search
 * toggles rerun a data-loading effect across the view models. The consent dialog leads into the
 * Telegram dialog, and the player is composed only while the manager reports fullscreen.
 */
package iraq.max.pro.ui.navigation

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.ui.components.BottomNavigationBar
import iraq.max.pro.ui.components.BrandHeader
import iraq.max.pro.ui.components.FavoritesPopupContent
import iraq.max.pro.ui.components.PlayerViewContainer
import iraq.max.pro.ui.components.PrivacyConsentDialog
import iraq.max.pro.ui.components.TelegramIntroDialog
import iraq.max.pro.ui.components.UnifiedSearchView
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.BgDark
import iraq.max.pro.ui.theme.SurfaceDark
import iraq.max.pro.ui.viewmodel.AppViewModelFactory
import iraq.max.pro.ui.viewmodel.FavoritesViewModel
import iraq.max.pro.ui.viewmodel.LiveTvViewModel
import iraq.max.pro.ui.viewmodel.MatchesViewModel
import iraq.max.pro.ui.viewmodel.MoviesViewModel
import iraq.max.pro.ui.viewmodel.SeriesViewModel
import iraq.max.pro.ui.viewmodel.SettingsViewModel

/**
 * The app after the splash: header, the current route, bottom navigation, search, the favourites
 * modal, the first-run dialogs and the player while it is fullscreen.
 */
@Composable
fun MainScreen(app: IraqMaxProApplication) {
    // The preferences and player manager belong to the application object, so they outlive this
    // composable.
    val prefs = app.preferencesManager
    val playerManager = app.playerManager
    // One factory serves the five repository-backed view models. MatchesViewModel is built by the
    // default factory.
    val factory = remember { AppViewModelFactory(app.repository, prefs) }
    val liveTvViewModel: LiveTvViewModel = viewModel(factory = factory)
    val moviesViewModel: MoviesViewModel = viewModel(factory = factory)
    val seriesViewModel: SeriesViewModel = viewModel(factory = factory)
    val favoritesViewModel: FavoritesViewModel = viewModel(factory = factory)
    val settingsViewModel: SettingsViewModel = viewModel(factory = factory)
    val matchesViewModel: MatchesViewModel = viewModel()

    // Navigation starts on the Live route. The route is local state, so it lives only as long as
    // this composable.
    val currentRoute = remember { mutableStateOf(Screen.Live.route) }
    val searchQuery = remember { mutableStateOf("") }
    val isSearchActive = remember { mutableStateOf(false) }
    val showFavoritesModal = remember { mutableStateOf(false) }
    val showTelegramModal = remember { mutableStateOf(false) }
    val isTelegramFromSettings = remember { mutableStateOf(false) }
    // The first run shows the consent, then the Telegram intro, once a process.
    val showConsent = remember { mutableStateOf(!prefs.isIntroSeen() && !app.telegramDialogShownThisSession) }

    val deviceMode by prefs.deviceModeFlow.collectAsState()
    // Any device mode other than "tv" is treated as non-TV layout.
    val isTvMode = deviceMode == "tv"
    val sourceMode by prefs.sourceModeFlow.collectAsState()
    val favorites by prefs.favoritesFlow.collectAsState()
    val sections by app.remoteSectionManager.sectionsFlow.collectAsState()
    val isFullScreen by playerManager.isFullScreen.collectAsState()
    val activity = LocalContext.current as? Activity

    // This effect reruns on every route change and search toggle. Code discovery failures are
    // swallowed by runCatching, so the three ensureLoaded calls still run.
    LaunchedEffect(currentRoute.value, isSearchActive.value) {
        // The playlist config names the sources, so it is read before the first load. Each route
        // shown (search reads all three) runs the reload that a source change has flagged.
        runCatching { app.repository.discoverControlPanelCodes() }
        liveTvViewModel.ensureLoaded()
        moviesViewModel.ensureLoaded()
        seriesViewModel.ensureLoaded()
    }

    // The renderer is rebuilt only when the TV mode changes. It receives the MutableState holders
    // themselves, so it still sees current route and query values.
    val routeContent = remember(isTvMode) {
        MainScreenRouteContent(
            liveTvViewModel, prefs, playerManager, matchesViewModel, isTvMode, moviesViewModel, seriesViewModel,
            favoritesViewModel, settingsViewModel, searchQuery, currentRoute, isTelegramFromSettings, showTelegramModal
        )
    }

    Column(Modifier.fillMaxSize().background(BgDark)) {
        BrandHeader(
            currentSourceMode = sourceMode,
            searchQuery = searchQuery.value,
            isSearchActive = isSearchActive.value,
            onSearchToggle = remember { SearchToggleClick(isSearchActive, searchQuery) },
            onSearchQueryChange = remember { SearchQueryChange(searchQuery) },
            onFavoritesClick = remember { FavoritesModalOpen(showFavoritesModal) },
            favoritesCount = favorites.size,
            isTvMode = isTvMode
        )
        // weight(1f) gives the content all the height left between the header and the bottom bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Search replaces the route content instead of overlaying it. The three full lists are
            // collected only while search is active.
            if (isSearchActive.value) {
                val channels by liveTvViewModel.allChannels.collectAsState()
                val movies by moviesViewModel.allMovies.collectAsState()
                val series by seriesViewModel.allSeries.collectAsState()
                UnifiedSearchView(
                    searchQuery = searchQuery.value,
                    onQueryChange = remember { SearchQueryChange(searchQuery) },
                    allChannels = channels,
                    allMovies = movies,
                    allSeries = series,
                    favoriteIds = favorites.map { it.id }.toSet(),
                    prefs = prefs,
                    playerManager = playerManager,
                    onMovieClick = remember { MovieSelect(moviesViewModel, currentRoute, isSearchActive) },
                    onSeriesClick = remember { SeriesSelect(seriesViewModel, currentRoute, isSearchActive) },
                    onClose = remember { SearchDismiss(isSearchActive, searchQuery) },
                    isTvMode = isTvMode
                )
            } else {
                routeContent(currentRoute.value)
            }
        }
        BottomNavigationBar(
            currentRoute = currentRoute.value,
            onNavigate = remember { RouteSelectFromSearch(isSearchActive, searchQuery, currentRoute) },
            sections = sections,
            isTvMode = isTvMode
        )
    }

    // The favourites dialog closes itself through the first callback. Movie and series picks are
    // routed through their view models and the current route.
    if (showFavoritesModal.value) {
        Dialog(onDismissRequest = { showFavoritesModal.value = false }) {
            Column(Modifier.fillMaxWidth().background(SurfaceDark, RoundedCornerShape(16.dp)).padding(12.dp)) {
                Text("المفضلة", color = AccentGold, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp))
                LazyColumn(
                    modifier = Modifier.heightIn(max = 480.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = FavoritesPopupContent(
                        favorites, isTvMode, playerManager,
                        { showFavoritesModal.value = false },
                        FavoriteMovieSelect(moviesViewModel, currentRoute),
                        FavoriteSeriesSelect(seriesViewModel, currentRoute),
                        prefs
                    )
                )
            }
        }
    }

    // Granting consent sets the session flag and opens the Telegram dialog. Declining finishes the
    // activity, which does nothing when the context is not an Activity.
    if (showConsent.value) {
        PrivacyConsentDialog(
            onConsentGranted = {
                showConsent.value = false
                app.telegramDialogShownThisSession = true
                showTelegramModal.value = true
            },
            onConsentDeclined = { activity?.finish() },
            isTvMode = isTvMode
        )
    }

    // Closing also clears isTelegramFromSettings. The next opening then passes false for
    // canDismissWithoutSubscription unless settings set the flag again.
    if (showTelegramModal.value) {
        val close = {
            showTelegramModal.value = false
            isTelegramFromSettings.value = false
        }
        TelegramIntroDialog(
            onDismiss = close,
            prefs = prefs,
            canDismissWithoutSubscription = isTelegramFromSettings.value
        )
    }

    // The player is composed after every other part of this screen, so its BackHandler is the
    // latest registered and receives Back first while fullscreen.
    if (isFullScreen) {
        PlayerViewContainer(playerManager = playerManager, liveTvViewModel = liveTvViewModel)
    }
}
