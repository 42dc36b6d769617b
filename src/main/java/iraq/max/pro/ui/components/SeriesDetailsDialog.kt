package iraq.max.pro.ui.components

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
    // Starts at "1" so a season is selected before details arrive; remember keeps the choice
    // across recompositions.
    val selectedSeason = remember { mutableStateOf("1") }

    // Select the first available season once the details are loaded
    LaunchedEffect(detail) {
        // Runs again whenever detail changes; null or empty episodes leave the current selection
        // untouched.
        if (detail?.episodes?.isNotEmpty() == true) {
            // Picks the first key in the map's iteration order.
            selectedSeason.value = detail.episodes.keys.firstOrNull() ?: "1"
        }
    }

    // Without disabling the platform default width, the dialog's own width would cap the card's
    // 94% width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val shape = RoundedCornerShape(20.dp)
        // Clip and border share one shape so the border follows the rounded corners.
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
