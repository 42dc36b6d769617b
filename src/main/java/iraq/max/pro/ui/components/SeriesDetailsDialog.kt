/*
 * Shows a series' seasons and episodes in a dialog that nearly fills the screen.
 * SeriesDetailsDialog owns the selected-season state and passes it to SeriesDetailsContent. The
 * content reads that state to pick the episode list, and it also hands the state to the season row
 * and episode list builders, so a season change redraws the list. The body checks loading first,
 * then empty, then loaded. The favourite and close buttons call back to the caller.
 */
package iraq.max.pro.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import iraq.max.pro.ui.theme.TextPrimary
import iraq.max.pro.ui.theme.TextSecondary
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import iraq.max.pro.data.model.EpisodeItem
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.theme.BorderSubtle
import iraq.max.pro.ui.theme.SurfaceCard

@Composable
fun SeriesDetailsDialog(
    item: StreamItem,
    detail: SeriesDetail?,
    isLoading: Boolean,
    isFavorite: Boolean,
    onPlayEpisode: (EpisodeItem) -> Unit,
    onFavoriteToggle: (StreamItem) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Starts at "1" before any detail arrives. remember keeps the choice across recompositions
    // while this dialog stays in composition.
    val selectedSeason = remember { mutableStateOf("1") }

    // Select the first available season once the details are loaded
    LaunchedEffect(detail) {
        // The effect runs again whenever detail changes, so each newly loaded detail resets the
        // selection. A null detail or an empty episode map leaves the current season as it was.
        if (detail?.episodes?.isNotEmpty() == true) {
            selectedSeason.value = detail.episodes.keys.firstOrNull() ?: "1"
        }
    }

    // Turning off the platform default width lets the card's 94% width and 90% height fractions
    // measure against the whole window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val shape = RoundedCornerShape(20.dp)
        // The card is clipped to the same 20.dp rounded shape that the border uses, so its content
        // and border corners line up.
        Card(
            modifier = modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.9f)
                .clip(shape)
                .border(1.dp, BorderSubtle, shape),
            colors = CardDefaults.cardColors(containerColor = SurfaceCard),
        ) {
            SeriesDetailsContent(
                isLoading = isLoading,
                detail = detail,
                item = item,
                onDismiss = onDismiss,
                onFavoriteToggle = onFavoriteToggle,
                isFavorite = isFavorite,
                selectedSeason = selectedSeason,
                onPlayEpisode = onPlayEpisode,
                context = context,
            )
        }
    }
}

/** The dialog's body: title with favourite and close, the season chips and the season's episodes. */
@Composable
internal fun SeriesDetailsContent(
    isLoading: Boolean,
    detail: SeriesDetail?,
    item: StreamItem,
    onDismiss: () -> Unit,
    onFavoriteToggle: (StreamItem) -> Unit,
    isFavorite: Boolean,
    selectedSeason: MutableState<String>,
    onPlayEpisode: (EpisodeItem) -> Unit,
    context: Context,
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title falls back to item.name when detail is null or its name is blank. For
            // example, a name of "  " shows item.name. weight(1f) makes the title take the free
            // width, pushing both buttons to the end.
            Text(detail?.info?.name?.ifBlank { null } ?: item.name, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The toggle always passes the original stream item, not the loaded detail.
            IconButton(onClick = FavoriteToggleAction(onFavoriteToggle, item)) { FavoriteIcon(isFavorite) }
            IconButton(onClick = onDismiss, content = ComposableSingletons.SeriesDetailsDialog.closeIcon)
        }
        when {
            // Loading is checked first, so the spinner wins even if an older detail is still
            // present.
            isLoading -> LoadingView("جارٍ تحميل الحلقات…")
            // This branch guarantees that the else branch only runs with a non-empty episode map.
            detail == null || detail.episodes.isEmpty() -> EmptyView("لا توجد حلقات")
            else -> {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = SeasonsRowContent(detail, selectedSeason))
                // The selected key may not exist, for instance the initial "1" when the keys are
                // "0" and "2", in the frame before the effect runs. In that case the first
                // season's list is shown. first() cannot throw here because the map was checked
                // non-empty above.
                val episodes = detail.episodes[selectedSeason.value] ?: detail.episodes.values.first()
                LazyColumn(
                    Modifier.padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = EpisodeListContent(episodes, onPlayEpisode, onDismiss, context, item, selectedSeason)
                )
            }
        }
    }
}

/** One episode: number and title, with its plot. */
@Composable
internal fun EpisodeCardContent(episode: EpisodeItem, context: Context, streamItem: StreamItem, selectedSeason: MutableState<String>) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        // The label joins the season, the episode number and the title. For example, season "2"
        // and episodeNum 5 give "2×5  Title".
        Text("${selectedSeason.value}×${episode.episodeNum}  ${episode.title}", color = TextPrimary, fontWeight = FontWeight.Bold)
        // The plot line is skipped when the plot is blank, and it is capped at two lines.
        if (episode.plot.isNotBlank()) Text(episode.plot, color = TextSecondary, fontSize = 12.sp, maxLines = 2)
    }
}
