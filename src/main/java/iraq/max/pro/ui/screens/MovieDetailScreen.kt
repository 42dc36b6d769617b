/*
 * Shows a movie's poster and details with Play, an optional Resume and a favourite toggle. Every
 * action goes to a caller callback, so the only data this screen reads itself is watch progress
 * from the WatchProgressManager singleton. Resume appears only for a progress entry whose
 * contentId is "movie_<id>", that is not fully watched, and whose position is above zero.
 */
package iraq.max.pro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import iraq.max.pro.data.local.WatchProgressManager
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.BgDark
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.SurfaceCardHover
import iraq.max.pro.ui.theme.TextPrimary
import iraq.max.pro.ui.theme.TextSecondary

/** A movie's poster and details with Play, Resume (when it was stopped part way) and favourite. */
@Composable
fun MovieDetailScreen(
    movie: StreamItem,
    isFavorite: Boolean,
    isTv: Boolean,
    onPlayMovie: (StreamItem) -> Unit,
    onResumeMovie: (StreamItem, Long) -> Unit,
    onToggleFavorite: (StreamItem) -> Unit,
    onBack: () -> Unit
) {
    // System back calls onBack, just like the back icon.
    BackHandler { onBack() }
    val context = LocalContext.current
    // remember with no keys fetches the flow once for this composition, and collectAsState then
    // subscribes to it. The list starts from the flow's current value.
    val progressItems by remember { WatchProgressManager.getInstance(context).itemsFlow }.collectAsState()
    // The screens play a movie under the content id "movie_<id>".
    val progress = progressItems.firstOrNull { it.contentId == "movie_${movie.id}" && !it.isFullyWatched && it.positionMs > 0 }

    // The padding is applied after verticalScroll, so it scrolls with the content.
    Column(Modifier.fillMaxSize().background(BgDark).verticalScroll(rememberScrollState()).padding(if (isTv) 24.dp else 16.dp)) {
        IconButton(onClick = onBack, content = ComposableSingletonsMovieDetailScreen.backIcon)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // A blank icon URL becomes a null model, so no request is made.
            AsyncImage(
                model = movie.streamIcon.ifBlank { null },
                contentDescription = movie.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.width(if (isTv) 200.dp else 130.dp).clip(RoundedCornerShape(12.dp)).background(SurfaceCardHover)
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(movie.name, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Blank genre, date and rating parts are dropped, and the rating gets a star
                // prefix only when it is present. If all three are blank, no Text is drawn. For
                // example, genre "Drama", an empty date and rating "7.5" give "Drama • ★ 7.5".
                listOf(movie.genre, movie.releaseDate, movie.rating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty())
                    .filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
                    ?.let { Text(it.joinToString(" • "), color = AccentGold, fontSize = 13.sp) }
                if (movie.director.isNotBlank()) Text("إخراج: ${movie.director}", color = TextSecondary, fontSize = 13.sp)
                if (movie.cast.isNotBlank()) Text("بطولة: ${movie.cast}", color = TextSecondary, fontSize = 13.sp)
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { onPlayMovie(movie) }, colors = ButtonDefaults.buttonColors(containerColor = PrimaryRed)) {
                Text("تشغيل", color = TextPrimary)
            }
            // progressPercent is treated as a fraction and truncated, so 0.456 shows 45%.
            if (progress != null) {
                // The saved position in milliseconds goes to the caller, which can seek to it.
                Button(onClick = { onResumeMovie(movie, progress.positionMs) }, colors = ButtonDefaults.buttonColors(containerColor = AccentGold)) {
                    Text("متابعة ${(progress.progressPercent * 100).toInt()}%", color = BgDark)
                }
            }
            // This screen does not flip isFavorite itself. The label changes only when the caller
            // passes a new value.
            Button(onClick = { onToggleFavorite(movie) }, colors = ButtonDefaults.buttonColors(containerColor = SurfaceCardHover)) {
                Text(if (isFavorite) "إزالة من المفضلة" else "إضافة للمفضلة", color = TextPrimary)
            }
        }
        // The plot is drawn only when it is not blank.
        if (movie.plot.isNotBlank()) Text(movie.plot, color = TextSecondary)
    }
}
