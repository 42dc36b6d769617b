/*
 * Shared Compose building blocks for the browse screens: full-screen empty, loading and retry
 * states, poster and channel cards, skeleton placeholders, the continue-watching strip, favourite
 * rows and the consent panel. Cards take an item and callbacks and hold no state of their own.
 * Images load through Coil, and a blank URL is passed as a null model, so nothing is requested and
 * the background colour fills the slot. The three channel layouts share one long-press wrapper,
 * and the wide one reuses ChannelCard, so its heart button fires the long-press action.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import iraq.max.pro.data.local.WatchProgressItem
import iraq.max.pro.data.model.FavoriteItem
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.SurfaceCard
import iraq.max.pro.ui.theme.SurfaceCardHover
import iraq.max.pro.ui.theme.TextMuted
import iraq.max.pro.ui.theme.TextPrimary
import iraq.max.pro.ui.theme.TextSecondary
import androidx.compose.foundation.layout.PaddingValues

@Composable
fun EmptyView(message: String, modifier: Modifier = Modifier) {
    // Fills all the space it is given and centres the message, so it can stand in for a list that
    // has no rows.
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(message, color = TextSecondary, textAlign = TextAlign.Center)
    }
}

@Composable
fun LoadingView(message: String, modifier: Modifier = Modifier) {
    // The spinner sits above the message with a 12 dp gap, both centred in the full area.
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = PrimaryRed)
        Spacer(Modifier.height(12.dp))
        Text(message, color = TextSecondary)
    }
}

@Composable
fun ErrorRetryView(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = TextPrimary, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // The button only calls onRetry; the caller must reload and swap this view out.
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = PrimaryRed)) {
            Text("إعادة المحاولة", color = TextPrimary)
        }
    }
}

/** Grey placeholder in the shape of a poster while the grid loads. */
@Composable
fun MediaPosterSkeleton(modifier: Modifier = Modifier) {
    // Uses the same 2:3 ratio and corner radius as the poster image in MediaPosterCard, so the
    // placeholder takes the image's shape.
    Box(modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(SurfaceCardHover))
}

@Composable
fun ChannelsShimmerList(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Draws eight static 64 dp bars whatever the screen height.
        repeat(8) {
            Box(Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(12.dp)).background(SurfaceCardHover))
        }
    }
}

@Composable
fun MediaPosterCard(item: StreamItem, onClick: (StreamItem) -> Unit, modifier: Modifier = Modifier) {
    // The whole card is one click target and passes the item back to the caller.
    Column(modifier.clip(RoundedCornerShape(10.dp)).background(SurfaceCard).clickable { onClick(item) }) {
        AsyncImage(
            model = item.streamIcon.ifBlank { null },
            contentDescription = item.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(SurfaceCardHover)
        )
        // Long names wrap to two lines and then end in an ellipsis.
        Text(item.name, color = TextPrimary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(6.dp))
    }
}

@Composable
fun MediaCardCompose(item: StreamItem, onClick: () -> Unit) {
    // Adapts a no-argument click callback to MediaPosterCard's item callback.
    MediaPosterCard(item = item, onClick = { onClick() })
}

@Composable
fun ContinueWatchingRow(items: List<WatchProgressItem>, onPlay: (WatchProgressItem) -> Unit, onDelete: (WatchProgressItem) -> Unit) {
    // An empty list draws nothing, not even the header.
    if (items.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text("متابعة المشاهدة", color = AccentGold, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items are keyed by id so rows keep their place when the list changes; two items with
            // the same id would make LazyRow throw.
            items(items, key = { it.id }) { item ->
                Column(Modifier.width(150.dp).clip(RoundedCornerShape(10.dp)).background(SurfaceCard).clickable { onPlay(item) }.padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = PrimaryRed)
                        Text(item.title, color = TextPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // The close button handles its own click, so removing an item does not
                        // also start playback.
                        IconButton(onClick = { onDelete(item) }, modifier = Modifier.size(24.dp)) {
                            Icon(Icons.Default.Close, contentDescription = "حذف", tint = TextMuted)
                        }
                    }
                    // progressPercent is already clamped to 0..1, and a zero duration shows an
                    // empty bar.
                    LinearProgressIndicator(progress = { item.progressPercent }, color = PrimaryRed, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                }
            }
        }
    }
}

/** One channel as a row: logo, name and a favourite heart. */
@Composable
fun ChannelCard(channel: StreamItem, isFav: Boolean, onPlay: (StreamItem) -> Unit, onToggleFav: (StreamItem) -> Unit, modifier: Modifier = Modifier) {
    // A tap anywhere on the row plays the channel, and only the heart toggles the favourite.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SurfaceCard).clickable { onPlay(channel) }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(model = channel.streamIcon.ifBlank { null }, contentDescription = null, modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(SurfaceCardHover))
        Text(channel.name, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(horizontal = 10.dp))
        IconButton(onClick = { onToggleFav(channel) }) {
            // A favourite shows a filled red heart; otherwise an outline heart in the muted
            // colour.
            Icon(if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = "المفضلة", tint = if (isFav) PrimaryRed else TextMuted)
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LongPressChannel(channel: StreamItem, onClick: (StreamItem) -> Unit, onLongClick: (StreamItem) -> Unit, content: @Composable () -> Unit) {
    // A tap goes to onClick and a long press to onLongClick; combinedClickable needs the
    // experimental opt-in above.
    Box(Modifier.combinedClickable(onClick = { onClick(channel) }, onLongClick = { onLongClick(channel) })) { content() }
}

@Composable
fun ChannelCompactRow(channel: StreamItem, isFavorite: Boolean, onClick: (StreamItem) -> Unit, onLongClick: (StreamItem) -> Unit) {
    LongPressChannel(channel, onClick, onLongClick) {
        // The compact row has no logo and shows a small heart only for favourites.
        Row(Modifier.fillMaxWidth().background(SurfaceCard).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(channel.name, color = TextPrimary, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
            if (isFavorite) Icon(Icons.Default.Favorite, contentDescription = null, tint = PrimaryRed, modifier = Modifier.size(16.dp))
        }
    }
}

@Composable
fun ChannelGridCard(channel: StreamItem, isFavorite: Boolean, onClick: (StreamItem) -> Unit, onLongClick: (StreamItem) -> Unit) {
    LongPressChannel(channel, onClick, onLongClick) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SurfaceCard).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AsyncImage(model = channel.streamIcon.ifBlank { null }, contentDescription = null, modifier = Modifier.size(56.dp))
            // A favourite is marked by a gold name rather than an icon.
            Text(channel.name, color = if (isFavorite) AccentGold else TextPrimary, fontSize = 12.sp, maxLines = 1)
        }
    }
}

@Composable
fun ChannelWideCard(channel: StreamItem, isFavorite: Boolean, onClick: (StreamItem) -> Unit, onLongClick: (StreamItem) -> Unit) {
    LongPressChannel(channel, onClick, onLongClick) {
        // ChannelCard's heart is wired to onLongClick, so the heart and a long press trigger the
        // same action.
        ChannelCard(channel, isFavorite, onPlay = onClick, onToggleFav = onLongClick)
    }
}

@Composable
fun StreamRowModern(
    name: String,
    imageUrl: String,
    isFavorite: Boolean,
    isPlaying: Boolean,
    sourceCodes: List<String>,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleEpg: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (isPlaying) SurfaceCardHover else SurfaceCard).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(model = imageUrl.ifBlank { null }, contentDescription = null, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)))
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(name, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Source codes are joined with a middle dot, e.g. ["a","b"] gives "a · b"; an empty
            // list leaves an empty line.
            Text(sourceCodes.joinToString(" · "), color = TextMuted, fontSize = 11.sp)
        }
        IconButton(onClick = onToggleFavorite) {
            Icon(if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = "المفضلة", tint = if (isFavorite) PrimaryRed else TextMuted)
        }
    }
}

@Composable
fun FavoritePopupItemRow(item: FavoriteItem, isTvMode: Boolean, onPlay: () -> Unit, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceCard).clickable(onClick = onPlay).padding(if (isTvMode) 14.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(model = item.iconUrl.ifBlank { null }, contentDescription = null, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)))
        Text(item.name, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(horizontal = 10.dp))
        IconButton(onClick = onRemove) { Icon(Icons.Default.Close, contentDescription = "إزالة", tint = TextMuted) }
    }
}

@Composable
fun ConsentContent(isTvMode: Boolean, onConsentGranted: () -> Unit, onConsentDeclined: () -> Unit) {
    // Neither button closes this panel; the caller acts on the chosen callback, and TV mode widens
    // the padding from 20 dp to 28 dp.
    Column(Modifier.fillMaxWidth().padding(if (isTvMode) 28.dp else 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("سياسة الخصوصية", color = AccentGold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            "يحفظ التطبيق المفضلة وتقدم المشاهدة والإعدادات على جهازك فقط، ويتصل بمصادر البث لعرض المحتوى. بالمتابعة أنت توافق على ذلك.",
            color = TextSecondary, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        // Both buttons fill the width, with agree in the accent red above decline.
        Button(onClick = onConsentGranted, colors = ButtonDefaults.buttonColors(containerColor = PrimaryRed), modifier = Modifier.fillMaxWidth()) {
            Text("أوافق", color = TextPrimary)
        }
        Spacer(Modifier.height(8.dp))
        Button(onClick = onConsentDeclined, colors = ButtonDefaults.buttonColors(containerColor = SurfaceCardHover), modifier = Modifier.fillMaxWidth()) {
            Text("لا أوافق", color = TextPrimary)
        }
    }
}
