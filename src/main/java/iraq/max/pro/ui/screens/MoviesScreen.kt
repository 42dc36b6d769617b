/*
 * Shows a browsable grid of movies that comes from MoviesViewModel, with a category picker, a
 * continue-watching row and a full-screen detail view. The view model's flows (UI state,
 * categories, selected category, selected movie) and the favorites and device-mode flows in
 * PreferencesManager drive every recomposition. User actions go back into the view model (search,
 * category, selection, retry) or straight to ExoPlayerManager for playback. While a movie is
 * selected, the detail screen is drawn instead of the list. Clearing that selection through
 * dismissMovieDetails brings the grid back.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.local.WatchProgressManager
import iraq.max.pro.data.model.FavoriteItem
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.components.CategoryModalBottomSheet
import iraq.max.pro.ui.components.CategorySelectorHeader
import iraq.max.pro.ui.components.ContinueWatchingRow
import iraq.max.pro.ui.components.EmptyView
import iraq.max.pro.ui.components.ErrorRetryView
import iraq.max.pro.ui.components.MediaPosterCard
import iraq.max.pro.ui.components.MediaPosterSkeleton
import iraq.max.pro.ui.theme.BgDark
import iraq.max.pro.ui.viewmodel.MoviesUiState
import iraq.max.pro.ui.viewmodel.MoviesViewModel

/**
 * Movies Screen — VOD movie browser with category filtering and poster grid.
 */
@Composable
fun MoviesScreen(
    viewModel: MoviesViewModel,
    prefs: PreferencesManager,
    playerManager: ExoPlayerManager,
    searchQuery: String,
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscribes to its flow and recomposes this screen whenever a new value
    // is emitted.
    val uiState by viewModel.uiState.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsState()
    val selectedMovie by viewModel.selectedMovieForDetails.collectAsState()
    val favorites by prefs.favoritesFlow.collectAsState()
    // This flag is kept across recompositions by remember but not by rememberSaveable, so the
    // sheet closes after a configuration change.
    var showCategorySheet by remember { mutableStateOf(false) }

    // Sync search query to viewModel
    LaunchedEffect(searchQuery) {
        // Keyed on searchQuery, so it runs once on entry and again each time the query text
        // changes; filtering itself happens in the view model.
        viewModel.setSearchQuery(searchQuery)
    }

    // A blank id or the literal "all" gives the all-movies label. An id that matches no loaded
    // category, for example before categories arrive, falls back to the shorter all-movies label
    // instead of failing.
    val activeCategoryName = remember(categories, selectedCategoryId) {
        if (selectedCategoryId.isBlank() || selectedCategoryId == "all") "جميع الأفلام (الكل)"
        else categories.find { it.categoryId == selectedCategoryId }?.categoryName ?: "جميع الأفلام"
    }

    // Only the Success state has a count; Loading, Error and Empty all report 0 to the header.
    val itemsCount = (uiState as? MoviesUiState.Success)?.movies?.size ?: 0

    val deviceModeStr by prefs.deviceModeFlow.collectAsState()
    // TV layout is used only when the stored mode is exactly "tv"; any other value, including an
    // empty one, means the phone layout.
    val isTvDevice = deviceModeStr == "tv"

    // Movie details replace the list while a movie is selected
    selectedMovie?.let { movie ->
        val isFav = favorites.any { it.id == movie.id }
        // The play and resume callbacks send the same request and differ only in start position (0
        // versus the given startPos). Both tag the content as "movie_<id>", for example
        // "movie_42", so progress is stored per movie. Favorites are toggled with a "vod"
        // FavoriteItem that copies all stream fields.
        MovieDetailScreen(
            movie = movie,
            isFavorite = isFav,
            isTv = isTvDevice,
            onPlayMovie = { clickedMovie ->
                playerManager.play(
                    title = clickedMovie.name,
                    url = clickedMovie.streamUrl,
                    backupUrl = clickedMovie.backupUrl,
                    additionalAlternates = clickedMovie.alternateStreams,
                    type = "vod",
                    startPositionMs = 0L,
                    contentId = "movie_${clickedMovie.id}",
                    posterUrl = clickedMovie.streamIcon
                )
            },
            onResumeMovie = { clickedMovie, startPos ->
                playerManager.play(
                    title = clickedMovie.name,
                    url = clickedMovie.streamUrl,
                    backupUrl = clickedMovie.backupUrl,
                    additionalAlternates = clickedMovie.alternateStreams,
                    type = "vod",
                    startPositionMs = startPos,
                    contentId = "movie_${clickedMovie.id}",
                    posterUrl = clickedMovie.streamIcon
                )
            },
            onToggleFavorite = { clickedMovie ->
                prefs.toggleFavorite(
                    FavoriteItem(
                        id = clickedMovie.id,
                        type = "vod",
                        name = clickedMovie.name,
                        iconUrl = clickedMovie.streamIcon,
                        streamUrl = clickedMovie.streamUrl,
                        backupUrl = clickedMovie.backupUrl,
                        alternateStreams = clickedMovie.alternateStreams,
                        sourceCode = clickedMovie.sourceCode
                    )
                )
            },
            onBack = { viewModel.dismissMovieDetails() }
        )
        // Returning here skips the continue-watching lookup, the grid and the category sheet.
        // Their remembered values after this point are dropped and recreated when the details
        // close.
        return
    }

    // Load Continue Watching items
    val context = LocalContext.current
    // Fetched once while this part stays composed; the context only serves to obtain the shared
    // instance.
    val watchProgressManager = remember { WatchProgressManager.getInstance(context) }
    val allWatchItems by watchProgressManager.itemsFlow.collectAsState()
    // Only "vod" entries belong on the movies screen, and the filter reruns only when the progress
    // list itself changes.
    val continueWatchingItems = remember(allWatchItems) {
        allWatchItems.filter { it.type == "vod" }
    }

    // The header's view-mode toggle is hidden, and its callback also just opens the category
    // sheet, since this screen is always a grid.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BgDark)
    ) {
        // ── Category Selector Header ──
        CategorySelectorHeader(
            currentCategoryName = activeCategoryName,
            totalChannelsCount = itemsCount,
            viewMode = "grid",
            onOpenCategorySheet = { showCategorySheet = true },
            onToggleViewMode = { showCategorySheet = true },
            showViewModeToggle = false
        )

        // ── Continue Watching Row ──
        if (continueWatchingItems.isNotEmpty()) {
            // Resuming uses the saved playUrl and positionMs with no backup or alternate streams.
            // Deleting removes the progress entry by id, which updates itemsFlow and can hide the
            // row.
            ContinueWatchingRow(
                items = continueWatchingItems,
                onPlay = { item ->
                    playerManager.play(
                        title = item.title,
                        url = item.playUrl,
                        type = item.type,
                        startPositionMs = item.positionMs,
                        contentId = item.contentId,
                        posterUrl = item.posterUrl
                    )
                },
                onDelete = { item ->
                    watchProgressManager.deleteProgress(item.id)
                }
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Binding uiState to a local val lets each branch smart-cast it to read message or
            // movies.
            when (val state = uiState) {
                is MoviesUiState.Loading -> {
                    // The placeholder grid matches the Success grid's columns and spacing, so the
                    // layout doesn't shift when data arrives.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (isTvDevice) 5 else 3),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Placeholder counts fill whole rows: 10 is two rows of 5 on TV, and 9 is
                        // three rows of 3 otherwise.
                        items(count = if (isTvDevice) 10 else 9) {
                            MediaPosterSkeleton()
                        }
                    }
                }

                is MoviesUiState.Error -> {
                    // Retry is handed to the view model, which is expected to emit a new state
                    // that replaces this view.
                    ErrorRetryView(
                        message = state.message,
                        onRetry = { viewModel.retry() }
                    )
                }

                is MoviesUiState.Empty -> {
                    // When a search is active the message quotes the query; otherwise it says the
                    // category has no movies.
                    EmptyView(
                        message = if (searchQuery.isNotEmpty()) {
                            "لا توجد أفلام مطابقة لـ \"$searchQuery\""
                        } else {
                            "لا توجد أفلام متاحة في هذا القسم"
                        }
                    )
                }

                is MoviesUiState.Success -> {
                    // Five columns on TV and three otherwise, the same as the loading grid.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (isTvDevice) 5 else 3),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The key joins id and position, for example "42_3", so repeated ids in
                        // the list still get unique keys. A shared contentType lets cells be
                        // reused across scrolling.
                        itemsIndexed(
                            items = state.movies,
                            key = { index, movie -> "${movie.id}_$index" },
                            contentType = { _, _ -> "movie_poster" }
                        ) { _index, movie ->
                            MediaPosterCard(
                                item = movie,
                                onClick = {
                                    viewModel.showMovieDetails(movie)
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // Category modal bottom sheet
    if (showCategorySheet) {
        // Selecting a category only updates the view model; the sheet's visibility is cleared
        // solely through onDismiss.
        CategoryModalBottomSheet(
            categories = categories,
            selectedCategoryId = selectedCategoryId,
            onCategorySelect = { newCatId ->
                viewModel.selectCategory(newCatId)
            },
            onDismiss = { showCategorySheet = false }
        )
    }
}
