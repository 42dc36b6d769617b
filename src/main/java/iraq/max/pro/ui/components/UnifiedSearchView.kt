/*
 * Renders a full-screen search panel over three stream catalogues. Channels, movies and series are
 * each filtered against the query through SearchHelper.filterAndSortStreams, and the three result
 * sizes drive the header text, the category chips and which body is drawn. The body picks one of
 * three states in order: a blank query shows a prompt with tappable popular keywords that send
 * text back through onQueryChange, a query with no matches shows a no-results message, and
 * otherwise the selected tab chooses a channel list, a movie or series grid, or a combined
 * overview. The only local state is selectedTab, written by the chips and by the "see all" links
 * in SearchSectionHeader. Favourite toggling on channel rows goes through toggleFavoriteItem into
 * PreferencesManager, while the favourite marks come from the favoriteIds set the caller passes
 * in.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.FavoriteItem
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.theme.accentGold
import iraq.max.pro.ui.theme.bgDark
import iraq.max.pro.ui.theme.borderSubtle
import iraq.max.pro.ui.theme.glassBorder
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.surfaceCard
import iraq.max.pro.ui.theme.surfaceCardAlt
import iraq.max.pro.ui.theme.textPrimary
import iraq.max.pro.ui.theme.textSecondary
import iraq.max.pro.util.SearchHelper

/**
 * Stateless about the query itself: searchQuery is owned by the caller, and every change,
 * including a tapped popular keyword, must come back in as a new searchQuery for the results to
 * update. Lists, favourites, prefs and the player are read here but never replaced.
 */
@Composable
fun UnifiedSearchView(
    searchQuery: String,
    onQueryChange: (String) -> Unit,
    allChannels: List<StreamItem>,
    allMovies: List<StreamItem>,
    allSeries: List<StreamItem>,
    favoriteIds: Set<String>,
    prefs: PreferencesManager,
    playerManager: ExoPlayerManager,
    onMovieClick: (StreamItem) -> Unit,
    onSeriesClick: (StreamItem) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    isTvMode: Boolean = false
) {
    // Remembered without keys, so the chosen tab survives query changes. If a new query still has
    // matches overall but none in the selected category, the selected tab simply renders an empty
    // list or grid.
    var selectedTab by remember { mutableStateOf(SearchTab.ALL) }

    // التصفية باستخدام SearchHelper
    val matchedChannels = remember(searchQuery, allChannels) {
        // A blank query, including one made only of spaces, short-circuits to an empty list so
        // SearchHelper is never called with blank text.
        if (searchQuery.isBlank()) emptyList()
        else SearchHelper.filterAndSortStreams(searchQuery, allChannels)
    }
    val matchedMovies = remember(searchQuery, allMovies) {
        if (searchQuery.isBlank()) emptyList()
        else SearchHelper.filterAndSortStreams(searchQuery, allMovies)
    }
    val matchedSeries = remember(searchQuery, allSeries) {
        if (searchQuery.isBlank()) emptyList()
        else SearchHelper.filterAndSortStreams(searchQuery, allSeries)
    }

    // Used for the header count, for the "All" chip and to pick the no-results state; for example
    // 3 channels, 10 movies and 0 series give 13.
    val totalResultsCount = matchedChannels.size + matchedMovies.size + matchedSeries.size

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(bgDark)
    ) {
        // ── شريط فرز التصنيفات وإغلاق قائمة البحث ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the raw query and the combined count once something is typed; with a blank
            // query a fixed title is shown instead and no count appears.
            Text(
                text = if (searchQuery.isNotBlank()) "نتائج البحث: \"$searchQuery\" ($totalResultsCount)" else "البحث الذكي الشامل",
                color = textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )

            // Closing is delegated entirely to the caller through onClose; this panel keeps no
            // visibility state of its own.
            TextButton(
                onClick = onClose,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("إغلاق الفرز", color = accentGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(Icons.Default.KeyboardArrowUp, null, modifier = Modifier.size(14.dp), tint = accentGold)
                }
            }
        }

        // ── شريط التبديل بين التصنيفات الرئيسية عند وجود كلمة بحث ──
        if (searchQuery.isNotBlank() && totalResultsCount > 0) {
            // The chip row appears only when there is a non-blank query with at least one match,
            // so the blank prompt and the no-results message are drawn without chips.
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Chips follow the declaration order of SearchTab, so reordering the enum reorders
                // the row.
                items(SearchTab.values()) { tab ->
                    val isActive = selectedTab == tab
                    // Counts reuse the already filtered lists, so a chip label always matches what
                    // that tab will show, e.g. 4 matched channels label the channel chip with 4.
                    val count = when (tab) {
                        SearchTab.ALL -> totalResultsCount
                        SearchTab.CHANNELS -> matchedChannels.size
                        SearchTab.MOVIES -> matchedMovies.size
                        SearchTab.SERIES -> matchedSeries.size
                        // This chip's label shows no count, so none is worked out for it.
                        SearchTab.FAVORITES -> 0
                    }
                    // The "All" label shows no number because the header already shows the total;
                    // any tab not listed here falls back to its own title.
                    val label = when (tab) {
                        SearchTab.ALL -> "جميع النتائج"
                        SearchTab.CHANNELS -> "قنوات ($count)"
                        SearchTab.MOVIES -> "أفلام ($count)"
                        SearchTab.SERIES -> "مسلسلات ($count)"
                        else -> tab.title
                    }

                    // clip comes before background so the fill takes the rounded shape, and
                    // padding comes after clickable so the tap area includes the chip's inner
                    // padding.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (isActive) primaryRed else surfaceCardAlt)
                            .border(0.5.dp, if (isActive) Color.Transparent else borderSubtle, RoundedCornerShape(20.dp))
                            .clickable { selectedTab = tab }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = label,
                            color = if (isActive) Color.White else textSecondary,
                            fontSize = 12.sp,
                            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }
        }

        // ── محتوى النتائج والتصنيفات الفرعية ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters: a blank query also gives a total of zero, so the blank check
            // must come first or the no-results message would replace the prompt.
            when {
                // حالة وجود مربع البحث فارغ: عرض الكلمات المفتاحية الشائعة
                searchQuery.isBlank() -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(top = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Box(
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(surfaceCard).border(1.dp, glassBorder, RoundedCornerShape(20.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.Search, null, modifier = Modifier.size(32.dp), tint = primaryRed)
                        }

                        Text(
                            text = "البحث الذكي الشامل",
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Text(
                            text = "اكتب اسم أي قناة، فيلم، أو مسلسل بالعربية أو الإنجليزية، وستظهر النتائج فوراً من أول حرف.",
                            modifier = Modifier.fillMaxWidth(0.85f),
                            color = textSecondary,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp
                        )

                        // Fixed suggestions; tapping one replaces the whole query with that
                        // keyword rather than appending to what was typed.
                        val popularKeywords = listOf("beIN SPORTS", "أكشن", "MBC", "نتفلكس", "دراما", "SSC", "وثائقي", "كوميديا", "كرتون")
                        Text(
                            text = "عمليات بحث شائعة:",
                            color = accentGold,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )

                        LazyRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            items(popularKeywords) { keyword ->
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(surfaceCardAlt)
                                        .clickable { onQueryChange(keyword) }
                                        .padding(horizontal = 12.dp, vertical = 5.dp)
                                ) {
                                    Text(text = keyword, color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                }
                            }
                        }
                    }
                }
                // حالة البحث وعدم العثور على نتائج مطابقة
                totalResultsCount == 0 -> {
                    // Reached only with a non-blank query whose three filtered lists are all
                    // empty; the query is echoed back in the message.
                    Column(
                        modifier = Modifier.fillMaxSize().padding(top = 40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Box(
                            modifier = Modifier.size(60.dp).clip(RoundedCornerShape(18.dp)).background(surfaceCard).border(1.dp, borderSubtle, RoundedCornerShape(18.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.Close, null, modifier = Modifier.size(28.dp), tint = accentGold)
                        }
                        Text(
                            text = "لا توجد نتائج مطابقة لـ \"$searchQuery\"",
                            color = textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = "تأكد من صحة الكلمة، أو جرّب البحث باستخدام كلمات أخرى أو جزء من الاسم.",
                            modifier = Modifier.fillMaxWidth(0.85f),
                            color = textSecondary,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 19.sp
                        )
                    }
                }
                // حالة ظهور نتائج مطابقة
                else -> {
                    // Any SearchTab value not handled below falls to the empty else branch and
                    // draws nothing.
                    when (selectedTab) {
                        // The favourites tab lists the matched channels that are favourites.
                        SearchTab.CHANNELS, SearchTab.FAVORITES -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // With CHANNELS every matched channel passes the filter; with
                                // FAVORITES only those whose id is in favoriteIds remain, and if
                                // none do the list is empty with no message. Keys join id and
                                // index so two entries with the same id, e.g. id 7 at positions 0
                                // and 3 giving 7_0 and 7_3, do not collide, as lazy lists reject
                                // duplicate keys.
                                itemsIndexed(matchedChannels.filter { selectedTab == SearchTab.CHANNELS || it.id in favoriteIds }, key = { index, channel -> "${channel.id}_$index" }) { _, channel ->
                                    StreamRowModern(
                                        name = channel.name,
                                        imageUrl = channel.streamIcon,
                                        isFavorite = channel.id in favoriteIds,
                                        isPlaying = playerManager.currentStreamUrl == channel.streamUrl,
                                        sourceCodes = listOf(channel.sourceCode),
                                        onClick = { prefs.updateLastAccess(channel.name, channel.id) },
                                        onToggleFavorite = { toggleFavoriteItem(channel, prefs) },
                                        onToggleEpg = {}
                                    )
                                }
                            }
                        }
                        SearchTab.MOVIES -> {
                            // Four columns in TV mode and three otherwise; the series grid below
                            // uses the same rule.
                            val columnCount = if (isTvMode) 4 else 3
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(columnCount),
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // Same id plus index key scheme as the channel list, so duplicate
                                // ids in the results stay distinct.
                                itemsIndexed(matchedMovies, key = { index, movie -> "${movie.id}_$index" }) { _, movie ->
                                    MediaCardCompose(item = movie, onClick = { onMovieClick(movie) })
                                }
                            }
                        }
                        SearchTab.SERIES -> {
                            val columnCount = if (isTvMode) 4 else 3
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(columnCount),
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                itemsIndexed(matchedSeries, key = { index, series -> "${series.id}_$index" }) { _, series ->
                                    MediaCardCompose(item = series, onClick = { onSeriesClick(series) })
                                }
                            }
                        }
                        // Combined overview: each category gets a header and a preview only when
                        // it has matches, in the order channels, movies, series, so an empty
                        // category leaves no gap or header.
                        SearchTab.ALL -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                // أولاً: القنوات
                                if (matchedChannels.isNotEmpty()) {
                                    item {
                                        // The header's "see all" link switches to the channel tab,
                                        // where the full matched list is shown.
                                        SearchSectionHeader(
                                            title = "قنوات مطابقة",
                                            count = matchedChannels.size,
                                            onSeeMore = { selectedTab = SearchTab.CHANNELS }
                                        )
                                    }
                                    // Only the first five channels are previewed;
                                    // SearchSectionHeader offers "see all" exactly when the count
                                    // is above five, so the link appears only when rows are
                                    // hidden.
                                    itemsIndexed(matchedChannels.take(5), key = { index, channel -> "${channel.id}_$index" }) { _, channel ->
                                        StreamRowModern(
                                            name = channel.name,
                                            imageUrl = channel.streamIcon,
                                            isFavorite = channel.id in favoriteIds,
                                            isPlaying = playerManager.currentStreamUrl == channel.streamUrl,
                                            sourceCodes = listOf(channel.sourceCode),
                                            onClick = { prefs.updateLastAccess(channel.name, channel.id) },
                                            onToggleFavorite = { toggleFavoriteItem(channel, prefs) },
                                            onToggleEpg = {}
                                        )
                                    }
                                }

                                // ثانياً: الأفلام
                                if (matchedMovies.isNotEmpty()) {
                                    item {
                                        SearchSectionHeader(
                                            title = "أفلام مطابقة",
                                            count = matchedMovies.size,
                                            onSeeMore = { selectedTab = SearchTab.MOVIES }
                                        )
                                    }
                                    // Movies are previewed as one horizontal row inside a single
                                    // vertical list item, so the two scroll directions do not
                                    // conflict.
                                    item {
                                        LazyRow(
                                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                                        ) {
                                            // Previews the first eight movies, while the header's
                                            // link shows above five; for example 7 movies are all
                                            // shown and the link still appears.
                                            items(matchedMovies.take(8)) { movie ->
                                                MediaCardCompose(
                                                    item = movie,
                                                    onClick = { onMovieClick(movie) }
                                                )
                                            }
                                        }
                                    }
                                }

                                // ثالثاً: المسلسلات
                                if (matchedSeries.isNotEmpty()) {
                                    item {
                                        SearchSectionHeader(
                                            title = "مسلسلات مطابقة",
                                            count = matchedSeries.size,
                                            onSeeMore = { selectedTab = SearchTab.SERIES }
                                        )
                                    }
                                    item {
                                        LazyRow(
                                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                                        ) {
                                            // Same eight-item preview as the movies row, with taps
                                            // passed to onSeriesClick.
                                            items(matchedSeries.take(8)) { series ->
                                                MediaCardCompose(
                                                    item = series,
                                                    onClick = { onSeriesClick(series) }
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}

/**
 * Draws a category title with its total count next to a small accent bar and, when there are more
 * than five items, a "see all" text that calls onSeeMore. The overview uses it to move to a
 * category tab.
 */
@Composable
internal fun SearchSectionHeader(title: String, count: Int, onSeeMore: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(modifier = Modifier.width(4.dp).height(16.dp).clip(RoundedCornerShape(2.dp)).background(primaryRed))
            Text(
                text = "$title ($count)",
                color = textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The threshold of five matches the channel preview size, so for channels the link shows
        // only when some matches are not listed; for movies and series it can show even when all
        // are visible in the eight-item row.
        if (count > 5) {
            Text(
                text = "عرض الكل",
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onSeeMore() }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = accentGold,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// مساعد لتبديل حالة القناة في المفضلة
internal fun toggleFavoriteItem(channel: StreamItem, prefs: PreferencesManager) {
    // Builds a favourite record from the channel's fields with the type fixed to "live", carrying
    // its main, backup and alternate streams and source code so the stored entry has the same
    // stream data as the channel.
    val fav = FavoriteItem(
        id = channel.id,
        type = "live",
        name = channel.name,
        iconUrl = channel.streamIcon,
        streamUrl = channel.streamUrl,
        backupUrl = channel.backupUrl,
        alternateStreams = channel.alternateStreams,
        sourceCode = channel.sourceCode
    )
    // Whether the entry is added or removed is left to prefs.toggleFavorite; this helper returns
    // nothing and does not update favoriteIds itself.
    prefs.toggleFavorite(fav)
}
