/*
 * Builds the live TV screen by collecting the view model's load state, categories and selected
 * category, plus the stored favorites, channel view mode and watch-progress items, as Compose
 * state. The searchQuery parameter is pushed into the view model, which then emits a new uiState
 * that decides what the lower area shows. Top to bottom, the screen shows a category header that
 * also cycles the view mode, a continue-watching row, an optional matches banner, and the channel
 * area. The channel area shows shimmer, error, empty or channel rows, laid out by view mode. A
 * category bottom sheet is drawn on top while its flag is set, and two small helpers forward play
 * and favorite actions to the player and preferences managers.
 */
package iraq.max.pro.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.local.WatchProgressManager
import iraq.max.pro.data.model.FavoriteItem
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.components.CategoryModalBottomSheet
import iraq.max.pro.ui.components.CategorySelectorHeader
import iraq.max.pro.ui.components.ChannelsShimmerList
import iraq.max.pro.ui.components.ContinueWatchingRow
import iraq.max.pro.ui.components.EmptyView
import iraq.max.pro.ui.components.ErrorRetryView
import iraq.max.pro.ui.components.IconsaxIcons
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.BgDark
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.TextPrimary
import iraq.max.pro.ui.viewmodel.LiveTvUiState
import iraq.max.pro.ui.viewmodel.LiveTvViewModel

/**
 * شاشة بث القنوات المباشرة.
 *
 * @param viewModel      [LiveTvViewModel] لإدارة القنوات والفئات
 * @param prefs          [PreferencesManager] لإدارة المفضلة
 * @param playerManager  [ExoPlayerManager] لتشغيل البث المباشر
 * @param searchQuery    نص البحث العام
 * @param onNavigateToMatches انتقال إلى صفحة مباريات اليوم
 */
@Composable
fun LiveTvScreen(
    viewModel: LiveTvViewModel,
    prefs: PreferencesManager,
    playerManager: ExoPlayerManager,
    searchQuery: String,
    onNavigateToMatches: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The load state drives two things: the header's channel count and the when block that picks
    // what fills the channel area.
    val uiState by viewModel.uiState.collectAsState()
    val categories by viewModel.categories.collectAsState()
    // The selected category id feeds both the header title and the bottom sheet's highlighted
    // entry.
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsState()
    val favorites by prefs.favoritesFlow.collectAsState()
    // The set is rebuilt only when the favorites value changes, so each row can check membership
    // without rescanning the list. Duplicate ids collapse, so favorites with ids a, b, a give {a,
    // b}.
    val favoriteIds = remember(favorites) {
        favorites.map { it.id }.toSet()
    }
    // The stored mode is a plain string. Only "compact", "wide" and "grid" get their own layout
    // below; "list" and any other value use the default list.
    val channelViewMode by prefs.channelViewModeFlow.collectAsState()
    // Local UI flag that is not saved. The header's open callback sets it, and it is cleared only
    // through the sheet's onDismiss.
    var showCategorySheet by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // WatchProgressManager.getInstance is called once when this composable enters composition and
    // the result is reused on every recomposition. The current Android context comes from
    // LocalContext.
    val watchProgressManager = remember { WatchProgressManager.getInstance(context) }
    // These are the saved playback positions shown in the continue-watching row. Deleting one
    // there goes back through this same manager.
    val watchItems by watchProgressManager.itemsFlow.collectAsState()

    // Keyed on searchQuery, so it runs on first composition and again each time the query text
    // changes, including when it is cleared to an empty string.
    LaunchedEffect(searchQuery) {
        viewModel.setSearchQuery(searchQuery)
    }

    // The default "all channels" label is kept unless the id is non-blank, is not "all", and
    // matches a loaded category. For example, id "12" with a category 12 named News gives News. Id
    // "99" with no match, or categories not loaded yet, keeps the default.
    val categoryTitle = remember(categories, selectedCategoryId) {
        var title = "الكل (جميع القنوات)"
        if (selectedCategoryId.isNotBlank() && selectedCategoryId != "all") {
            categories.firstOrNull { it.categoryId == selectedCategoryId }?.categoryName?.let {
                title = it
            }
        }
        title
    }

    // Only a Success state contributes a count, so Loading, Error, Empty and any other state all
    // report 0.
    val channelCount = (uiState as? LiveTvUiState.Success)?.channels?.size ?: 0

    Column(modifier = modifier.fillMaxSize().background(BgDark)) {
        // 1. رأس اختيار التصنيف وتبديل طريقة العرض
        CategorySelectorHeader(
            currentCategoryName = categoryTitle,
            totalChannelsCount = channelCount,
            viewMode = channelViewMode,
            onOpenCategorySheet = { showCategorySheet = true },
            onToggleViewMode = { 
                // الترتيب: list → grid → compact → wide → list
                val nextMode = when (channelViewMode) {
                    "list" -> "grid"
                    "grid" -> "compact"
                    "compact" -> "wide"
                    else -> "list"
                }
                prefs.setChannelViewMode(nextMode)
            }
        )

        // 2. شريط المواصلة لمشاهدة البث حيث توقفت
        ContinueWatchingRow(
            items = watchItems,
            onPlay = { item ->
                playerManager.play(
                    title = item.title,
                    url = item.playUrl,
                    type = item.type,
                    startPositionMs = item.positionMs,
                    contentId = item.contentId,
                    posterUrl = item.posterUrl,
                    seriesName = item.seriesName,
                    seasonNum = item.seasonNum,
                    episodeNum = item.episodeNum
                )
            },
            onDelete = { item ->
                watchProgressManager.deleteProgress(item.id)
            }
        )

        // 3. شريط الانتقال إلى جدول المباريات
        if (onNavigateToMatches != null) {
            // A single interaction source is shared by clickable and focusable. This lets
            // collectIsFocusedAsState see focus gained by D-pad or keyboard navigation. It is
            // remembered inside the if, so it exists only while the banner is shown.
            val interactionSource = remember { MutableInteractionSource() }
            val isFocused by interactionSource.collectIsFocusedAsState()
            // Animates between 1 and 1.02 as focus comes and goes, giving a 2% enlargement on
            // focus.
            val bannerScale by animateFloatAsState(
                targetValue = if (isFocused) 1.02f else 1f,
                label = "bannerScale"
            )

            // The modifier order matters here. Scale comes first so the whole card grows, clip
            // comes before background so the gradient gets rounded corners, and the last padding
            // only insets the content. The indication is null because focus is shown by the
            // brighter gradient, the gold 2dp border and the scale instead of a ripple.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .scale(bannerScale)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                PrimaryRed.copy(alpha = if (isFocused) 0.85f else 0.45f),
                                Color(0xFF161E2E)
                            )
                        )
                    )
                    .border(
                        width = if (isFocused) 2.dp else 1.dp,
                        color = if (isFocused) AccentGold else PrimaryRed.copy(alpha = 0.5f),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onNavigateToMatches
                    )
                    .focusable(interactionSource = interactionSource)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // This left group holds the soccer icon and the banner title. SpaceBetween on the
                // outer row pushes it to the opposite side from the call-to-action.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = IconsaxIcons.soccer,
                        contentDescription = null,
                        tint = AccentGold,
                        modifier = Modifier.size(18.dp)
                    )
                    Text(
                        text = "جدول مباريات اليوم والبث الرياضي المباشر",
                        color = TextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // This right group is the gold call-to-action text with a small arrow. It has no
                // click handler of its own, so a tap anywhere on the banner reaches
                // onNavigateToMatches.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = "عرض الجدول",
                        color = AccentGold,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Icon(
                        imageVector = Icons.Default.ArrowForwardIos,
                        contentDescription = null,
                        tint = AccentGold,
                        modifier = Modifier.size(10.dp)
                    )
                }
            }
        }

        // 4. محتوى القنوات حسب حالة التحميل وطريقة العرض
        Box(modifier = Modifier.fillMaxSize()) {
            // Binding uiState to a local val allows the smart casts that read state.message and
            // state.channels. Any state not listed falls to the empty else branch and draws
            // nothing.
            when (val state = uiState) {
                is LiveTvUiState.Loading -> {
                    ChannelsShimmerList()
                }

                is LiveTvUiState.Error -> {
                    // The retry callback is delegated to viewModel.retry, which is expected to
                    // move the state away from Error again.
                    ErrorRetryView(
                        message = state.message,
                        onRetry = { viewModel.retry() }
                    )
                }

                is LiveTvUiState.Empty -> {
                    // The wording depends on the searchQuery parameter, not on the view model's
                    // state. A non-empty query quotes the text in a no-results message; otherwise
                    // the message says this category has no channels.
                    EmptyView(
                        message = if (searchQuery.isNotEmpty()) {
                            "لا توجد نتائج بحث مطابقة لـ \"$searchQuery\""
                        } else {
                            "لا توجد قنوات متاحة في هذا القسم حالياً"
                        }
                    )
                }

                is LiveTvUiState.Success -> {
                    // All four layouts render the same ChannelRow and differ only in container,
                    // padding and spacing. The key comes from each channel's id, so ids must be
                    // unique within the list, because Compose lazy layouts reject duplicate keys.
                    // The shared contentType lets composed rows be reused across items.
                    val channels = state.channels
                    when (channelViewMode) {
                        "compact" -> {
                            // The compact mode uses tighter spacing than the others: 6dp vertical
                            // padding and 6dp between rows, against 8dp and 10dp in the default
                            // list.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                items(
                                    items = channels,
                                    key = { it.id },
                                    contentType = { "channel" }
                                ) { channel ->
                                    ChannelRow(
                                        channel = channel,
                                        favoriteIds = favoriteIds,
                                        playerManager = playerManager,
                                        prefs = prefs
                                    )
                                }
                            }
                        }
                        "wide" -> {
                            // The wide mode uses 14dp horizontal padding and 10dp spacing. It is
                            // the same column container as the default list, apart from 2dp less
                            // side padding.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                items(
                                    items = channels,
                                    key = { it.id },
                                    contentType = { "channel" }
                                ) { channel ->
                                    ChannelRow(
                                        channel = channel,
                                        favoriteIds = favoriteIds,
                                        playerManager = playerManager,
                                        prefs = prefs
                                    )
                                }
                            }
                        }
                        "grid" -> {
                            // The grid always has exactly two columns, whatever the screen width.
                            // For example, 5 channels fill 3 rows, with one cell in the last row.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(2),
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                items(
                                    items = channels,
                                    key = { it.id },
                                    contentType = { "channel" }
                                ) { channel ->
                                    ChannelRow(
                                        channel = channel,
                                        favoriteIds = favoriteIds,
                                        playerManager = playerManager,
                                        prefs = prefs
                                    )
                                }
                            }
                        }
                        else -> { // "list" or fallback
                            // This branch covers "list" and any unrecognised stored mode, so a bad
                            // saved value still shows channels.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                items(
                                    items = channels,
                                    key = { it.id },
                                    contentType = { "channel" }
                                ) { channel ->
                                    ChannelRow(
                                        channel = channel,
                                        favoriteIds = favoriteIds,
                                        playerManager = playerManager,
                                        prefs = prefs
                                    )
                                }
                            }
                        }
                    }
                }

                else -> {}
            }
        }
    }

    // The sheet is drawn after the Column, so it appears over the screen. The select callback only
    // forwards the id to the view model and leaves showCategorySheet unchanged, so hiding the
    // sheet relies on onDismiss.
    if (showCategorySheet) {
        CategoryModalBottomSheet(
            categories = categories,
            selectedCategoryId = selectedCategoryId,
            onCategorySelect = { catId -> viewModel.selectCategory(catId) },
            onDismiss = { showCategorySheet = false }
        )
    }
}

/**
 * This is a thin delegate that hands the whole StreamItem to playerManager.playChannel, unlike the
 * continue-watching row, which passes individual fields to play.
 */
internal fun playChannel(
    channel: StreamItem,
    playerManager: ExoPlayerManager
) {
    playerManager.playChannel(channel)
}

/**
 * Builds a FavoriteItem tagged with type "live" from the channel's id, name, icon, primary and
 * backup URLs, alternate streams and source code, then passes it to prefs.toggleFavorite. Its id
 * is channel.id, the same value the lists use as item keys and that favoriteIds is compared
 * against.
 */
internal fun toggleFav(
    channel: StreamItem,
    prefs: PreferencesManager
) {
    prefs.toggleFavorite(
        FavoriteItem(
            id = channel.id,
            type = "live",
            name = channel.name,
            iconUrl = channel.streamIcon,
            streamUrl = channel.streamUrl,
            backupUrl = channel.backupUrl,
            alternateStreams = channel.alternateStreams,
            sourceCode = channel.sourceCode
        )
    )
}
