/*
 * Shows the series catalogue as a poster grid, or, when a series has been picked, shows that
 * series' detail view instead. The view model supplies the list state, categories, current
 * selection and detail data, while the preferences store supplies favourites and device mode. Taps
 * flow back out as view model calls (search, category, series selection, retry) or as player calls
 * for episodes and resumed items. The composable returns early in detail mode, so the header,
 * continue-watching row, grid and category sheet are drawn only when no series is selected.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.local.WatchProgressManager
import iraq.max.pro.data.model.FavoriteItem
import iraq.max.pro.data.model.seasonOf
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.components.CategoryModalBottomSheet
import iraq.max.pro.ui.components.CategorySelectorHeader
import iraq.max.pro.ui.components.ContinueWatchingRow
import iraq.max.pro.ui.components.EmptyView
import iraq.max.pro.ui.components.ErrorRetryView
import iraq.max.pro.ui.components.MediaPosterCard
import iraq.max.pro.ui.components.MediaPosterSkeleton
import iraq.max.pro.ui.theme.bgDark
import iraq.max.pro.ui.viewmodel.SeriesUiState
import iraq.max.pro.ui.viewmodel.SeriesViewModel

@Composable
fun SeriesScreen(
    viewModel: SeriesViewModel,
    prefs: PreferencesManager,
    playerManager: ExoPlayerManager,
    searchQuery: String,
    modifier: Modifier = Modifier
) {
    // Each view model flow is collected as Compose state, so any change in the view model redraws
    // this screen.
    val uiState by viewModel.uiState.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsState()
    val selectedSeries by viewModel.selectedSeries.collectAsState()
    val seriesDetail by viewModel.seriesDetail.collectAsState()
    val isLoadingDetail by viewModel.isLoadingDetail.collectAsState()
    // Favourites are collected here only to compute the heart state passed to the detail view.
    val favorites by prefs.favoritesFlow.collectAsState()
    
    // This is local UI state: the header sets it to true, and only the sheet's onDismiss sets it
    // back to false.
    var showCategorySheet by remember { mutableStateOf(false) }

    // Connect external query
    LaunchedEffect(searchQuery) {
        viewModel.setSearchQuery(searchQuery)
    }

    // A blank id or "all" gives the all-series label with its suffix. Any other id is looked up in
    // categories. If that id is not in the list, for example before categories load, the label
    // falls back to the plain all-series text.
    val selectedCategoryName = remember(categories, selectedCategoryId) {
        if (selectedCategoryId.isNotBlank() && selectedCategoryId != "all") {
            categories.firstOrNull { it.categoryId == selectedCategoryId }?.categoryName ?: "جميع المسلسلات"
        } else {
            "جميع المسلسلات (الكل)"
        }
    }

    // Only the Success state has a list, so Loading, Empty and Error all show a count of 0 in the
    // header.
    val itemsCount = if (uiState is SeriesUiState.Success) {
        (uiState as SeriesUiState.Success).seriesList.size
    } else 0

    val currentDeviceMode by prefs.deviceModeFlow.collectAsState()
    // Only the exact value "tv" turns on TV mode. Any other value, including an unset one, uses
    // the phone grid sizes.
    val isTvMode = currentDeviceMode == "tv"

    // If series detail is open, render Details View overlay instead of grid
    if (selectedSeries != null) {
        // The delegated property cannot be smart-cast after the null check, so it is read again
        // with !! into a local.
        val series = selectedSeries!!
        // Favourite status is matched by id alone, without checking the type field.
        val isFav = favorites.any { it.id == series.id }
        // A fresh play starts at position 0 with the season derived from the detail data. A resume
        // uses the position and season the detail view supplies.
        SeriesDetailScreen(
            series = series,
            seriesDetail = seriesDetail,
            isLoading = isLoadingDetail,
            isFavorite = isFav,
            isTvMode = isTvMode,
            onPlayEpisode = { ep ->
                playerManager.playEpisode(series, seriesDetail, ep, 0L, seriesDetail.seasonOf(ep))
            },
            onResumeEpisode = { ep, positionMs, seasonNum ->
                playerManager.playEpisode(series, seriesDetail, ep, positionMs, seasonNum)
            },
            onFavoriteToggle = { item ->
                prefs.toggleFavorite(
                    FavoriteItem(
                        id = item.id,
                        type = "series",
                        name = item.name,
                        iconUrl = item.streamIcon,
                        streamUrl = item.streamUrl,
                        backupUrl = item.backupUrl,
                        alternateStreams = item.alternateStreams,
                        sourceCode = item.sourceCode
                    )
                )
            },
            onBack = { viewModel.dismissSeriesDetails() }
        )
        // Returning here skips everything below, so watch progress is not collected and the
        // category sheet cannot appear while the detail view is open.
        return
    }

    val context = LocalContext.current
    // remember keeps the getInstance call from running again on every recomposition.
    val watchProgressManager = remember { WatchProgressManager.getInstance(context) }
    val allWatchProgress by watchProgressManager.itemsFlow.collectAsState()
    // The series-only filter runs again only when the progress list itself changes.
    val seriesProgress = remember(allWatchProgress) {
        allWatchProgress.filter { it.type == "series" }
    }

    Column(
        modifier = modifier.fillMaxSize().background(bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Category selector header & Continue Watching Row
        CategorySelectorHeader(
            currentCategoryName = selectedCategoryName,
            totalChannelsCount = itemsCount,
            viewMode = "grid",
            onOpenCategorySheet = { showCategorySheet = true },
            onToggleViewMode = { showCategorySheet = true },
            showViewModeToggle = false
        )

        // The row is left out entirely when no progress entry has type "series".
        if (seriesProgress.isNotEmpty()) {
            ContinueWatchingRow(
                items = seriesProgress,
                onPlay = { playUrlItem ->
                    playerManager.play(
                        title = playUrlItem.title,
                        url = playUrlItem.playUrl,
                        type = playUrlItem.type,
                        startPositionMs = playUrlItem.positionMs,
                        contentId = playUrlItem.contentId,
                        posterUrl = playUrlItem.posterUrl,
                        seriesName = playUrlItem.seriesName,
                        seasonNum = playUrlItem.seasonNum,
                        episodeNum = playUrlItem.episodeNum
                    )
                },
                onDelete = { watchProgressManager.deleteProgress(it.id) }
            )
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            when (val state = uiState) {
                is SeriesUiState.Loading -> {
                    // The placeholder counts fill whole rows: 10 cards in 5 columns make two rows
                    // on TV, and 9 cards in 3 columns make three rows elsewhere.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (isTvMode) 5 else 3),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        items(if (isTvMode) 10 else 9) {
                            MediaPosterSkeleton()
                        }
                    }
                }
                is SeriesUiState.Success -> {
                    val list = state.seriesList
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (isTvMode) 5 else 3),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Adding the index to the key keeps keys unique even if two series in the
                        // list share an id. Because of this, a card's key changes when its
                        // position shifts.
                        itemsIndexed(
                            items = list,
                            key = { index, item -> "${item.id}_${index}" },
                            contentType = { _, _ -> "series_poster" }
                        ) { _, item ->
                            MediaPosterCard(
                                item = item,
                                onClick = { viewModel.selectSeries(item) }
                            )
                        }
                    }
                }
                is SeriesUiState.Empty -> {
                    // The wording is chosen from the searchQuery parameter as passed in, not from
                    // the query stored in the view model.
                    val msg = if (searchQuery.isNotEmpty()) "لا توجد مسلسلات مطابقة لـ \"$searchQuery\"" else "لا توجد مسلسلات متاحة في هذا القسم"
                    EmptyView(message = msg)
                }
                is SeriesUiState.Error -> {
                    ErrorRetryView(
                        message = state.message,
                        onRetry = { viewModel.retry() }
                    )
                }
            }
        }

        // Modal selection modal sheet drawer overlay
        if (showCategorySheet) {
            // The selected id goes straight to the view model. Nothing in this callback sets
            // showCategorySheet to false, so closing the sheet depends on onDismiss.
            CategoryModalBottomSheet(
                categories = categories,
                selectedCategoryId = selectedCategoryId,
                onCategorySelect = { id -> viewModel.selectCategory(id) },
                onDismiss = { showCategorySheet = false }
            )
        }
    }
}
