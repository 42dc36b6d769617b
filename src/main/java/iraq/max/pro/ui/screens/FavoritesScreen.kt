/*
 * Shows the saved favourites with a row of type filter chips and a clear-all button.
 * FavoritesViewModel owns both the filtered list and the selected filter; the screen only collects
 * them as state and forwards taps to setFilter, clearAll and removeFavorite. Tapping a row
 * rebuilds a StreamItem from the stored favourite and routes it by type: "vod" goes to
 * onOpenMovie, "series" goes to onOpenSeries, and any other type is handed straight to the player
 * as live.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.components.EmptyView
import iraq.max.pro.ui.components.FavoritePopupItemRow
import iraq.max.pro.ui.theme.BgDark
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.viewmodel.FavoritesViewModel

/**
 * Each pair holds the filter key sent to setFilter and the chip label. A chip shows as selected
 * only when its key equals selectedFilter exactly, so these keys must match the values the view
 * model stores.
 */
private val FAVORITE_FILTERS = listOf("all" to "الكل", "live" to "قنوات", "vod" to "أفلام", "series" to "مسلسلات")

/** The favourites, filtered by type: a channel plays, a movie or series opens on its route. */
@Composable
fun FavoritesScreen(
    viewModel: FavoritesViewModel,
    playerManager: ExoPlayerManager,
    onOpenSeries: (StreamItem) -> Unit,
    onOpenMovie: (StreamItem) -> Unit
) {
    // The list arrives already filtered. This screen does no filtering and recomposes on each
    // emission.
    val favorites by viewModel.filteredFavorites.collectAsState()
    val filter by viewModel.selectedFilter.collectAsState()
    Column(Modifier.fillMaxSize().background(BgDark)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            FAVORITE_FILTERS.forEach { (key, label) ->
                FilterChip(selected = filter == key, onClick = { viewModel.setFilter(key) }, label = { Text(label) })
            }
            TextButton(onClick = { viewModel.clearAll() }) { Text("حذف الكل", color = PrimaryRed) }
        }
        // The empty view also shows when favourites exist but the current filter matches none of
        // them.
        if (favorites.isEmpty()) {
            EmptyView("لا توجد عناصر في المفضلة")
        } else {
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Ids are row keys, so they must be unique or LazyColumn throws. On play, rawId is
                // the text after the first '_' (for example "live_42" gives "42"), or the whole id
                // when there is no '_'. categoryId is left empty, and any type other than "vod" or
                // "series" plays with the type "live" and the favourite id as contentId.
                items(favorites, key = { it.id }) { fav ->
                    FavoritePopupItemRow(
                        item = fav,
                        isTvMode = false,
                        onPlay = {
                            val item = StreamItem(
                                id = fav.id, rawId = fav.id.substringAfter('_'), name = fav.name, categoryId = "",
                                streamType = fav.type, streamIcon = fav.iconUrl, sourceCode = fav.sourceCode,
                                streamUrl = fav.streamUrl, backupUrl = fav.backupUrl,
                                alternateStreams = fav.alternateStreams.toMutableList()
                            )
                            when (fav.type) {
                                "vod" -> onOpenMovie(item)
                                "series" -> onOpenSeries(item)
                                else -> playerManager.play(fav.name, fav.streamUrl, fav.backupUrl, fav.alternateStreams, "live", contentId = fav.id)
                            }
                        },
                        onRemove = { viewModel.removeFavorite(fav.id) }
                    )
                }
            }
        }
    }
}
