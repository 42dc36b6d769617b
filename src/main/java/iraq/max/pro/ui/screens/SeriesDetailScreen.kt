/*
 * Renders the detail page for one series, choosing between a scrolling phone layout and a two-pane
 * TV layout from a single flag. The entry composable owns the selected season key and passes it
 * down with a setter lambda, so both layouts read one source of truth. Both layouts build the
 * visible episode list the same way from the detail's episodes map. When the detail is null or a
 * field is blank, both fall back to the list item's own cover, name, plot and rating. Only the
 * phone layout reads saved watch progress, marks episodes as partly or fully watched and can send
 * a tap to a resume callback; the TV layout always plays from the start.
 */
package iraq.max.pro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material3.ripple
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import iraq.max.pro.data.local.WatchProgressManager
import iraq.max.pro.data.model.EpisodeItem
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.components.EmptyView
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.AccentGoldGlow
import iraq.max.pro.ui.theme.BgDark
import iraq.max.pro.ui.theme.GlassBorder
import iraq.max.pro.ui.theme.GreenOk
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.PrimaryRedGlow
import iraq.max.pro.ui.theme.SurfaceCard
import iraq.max.pro.ui.theme.TextMuted
import iraq.max.pro.ui.theme.TextPrimary
import iraq.max.pro.ui.theme.TextSecondary

/**
 * Entry point. seriesDetail may be null while data loads, and both layouts then fall back to
 * fields of series. onResumeEpisode is optional and only the phone layout receives it. When it is
 * null, phone taps on partly watched episodes fall back to onPlayEpisode.
 */
@Composable
fun SeriesDetailScreen(
    series: StreamItem,
    seriesDetail: SeriesDetail?,
    isLoading: Boolean,
    isFavorite: Boolean,
    isTvMode: Boolean = false,
    onPlayEpisode: (EpisodeItem) -> Unit,
    onResumeEpisode: ((EpisodeItem, Long, Int) -> Unit)? = null,
    onFavoriteToggle: (StreamItem) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // زر الرجوع في النظام يستدعي onBack
    BackHandler { onBack() }

    // Season selection lives here, above both layouts, so switching isTvMode keeps it. It starts
    // at "1" until detail data arrives. Plain remember keeps it across recompositions but not once
    // this composition is discarded.
    var selectedSeasonKey by remember { mutableStateOf("1") }

    // Re-runs whenever seriesDetail changes to an unequal value. Each new detail therefore resets
    // the selection to its first season and drops any season the user picked before.
    LaunchedEffect(seriesDetail) {
        if (seriesDetail != null && seriesDetail.episodes.isNotEmpty()) {
            // Takes the first key in the map's iteration order, not the smallest number. The "1"
            // fallback cannot apply here because the map was just checked to be non-empty.
            selectedSeasonKey = seriesDetail.episodes.keys.firstOrNull() ?: "1"
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BgDark),
        contentAlignment = Alignment.TopStart
    ) {
        // Both branches get the same selection state and callbacks, except that the TV layout gets
        // no resume callback.
        if (isTvMode) {
            TvSeriesDetailLayout(
                series = series,
                seriesDetail = seriesDetail,
                selectedSeasonKey = selectedSeasonKey,
                onSeasonSelect = { selectedSeasonKey = it },
                isLoading = isLoading,
                isFavorite = isFavorite,
                onPlayEpisode = onPlayEpisode,
                onFavoriteToggle = onFavoriteToggle,
                onBack = onBack
            )
        } else {
            PhoneSeriesDetailLayout(
                series = series,
                seriesDetail = seriesDetail,
                selectedSeasonKey = selectedSeasonKey,
                onSeasonSelect = { selectedSeasonKey = it },
                isLoading = isLoading,
                isFavorite = isFavorite,
                onPlayEpisode = onPlayEpisode,
                onResumeEpisode = onResumeEpisode,
                onFavoriteToggle = onFavoriteToggle,
                onBack = onBack
            )
        }
    }
}

/**
 * تخطيط الهاتف الذكي والجهاز اللوحي
 */
@Composable
private fun PhoneSeriesDetailLayout(
    series: StreamItem,
    seriesDetail: SeriesDetail?,
    selectedSeasonKey: String,
    onSeasonSelect: (String) -> Unit,
    isLoading: Boolean,
    isFavorite: Boolean,
    onPlayEpisode: (EpisodeItem) -> Unit,
    onResumeEpisode: ((EpisodeItem, Long, Int) -> Unit)? = null,
    onFavoriteToggle: (StreamItem) -> Unit,
    onBack: () -> Unit
) {
    // Takes the manager from getInstance once for this composition and collects its itemsFlow as
    // state, so every episode row recomposes whenever the flow emits a new progress list.
    val context = LocalContext.current
    val manager = remember { WatchProgressManager.getInstance(context) }
    val progressItems by manager.itemsFlow.collectAsState()

    // Season number used to build progress ids. A key that is not an integer, such as "S1",
    // becomes 1; the key "03" gives 3.
    val seasonNum = selectedSeasonKey.toIntOrNull() ?: 1
    // Episodes of the selected season. If that key is missing from the map, the first season's
    // list is shown instead, and a null detail gives an empty list. A key that is present but maps
    // to an empty list keeps that empty list, because the Elvis fallback only applies on null.
    val episodes = seriesDetail?.episodes?.get(selectedSeasonKey)
        ?: seriesDetail?.episodes?.values?.firstOrNull()
        ?: emptyList()

    // One scroll container for the whole phone page: a header item, a plot-and-seasons item, then
    // one row per episode or a single loading or empty item.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        item {
            Box(modifier = Modifier.fillMaxWidth().height(340.dp)) {
                // Prefers the detail's cover when it is non-blank, otherwise the list icon. When
                // both are blank, a plain gray box fills the fixed 340dp header instead.
                val coverUrl = seriesDetail?.info?.cover?.takeIf { it.isNotBlank() } ?: series.streamIcon
                if (coverUrl.isNotBlank()) {
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize().background(Color.DarkGray))
                }

                // Darkens the top behind the buttons, leaves the middle clear and fades into the
                // page background at the bottom, so the poster row stays readable on any cover.
                Box(
                    modifier = Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Black.copy(alpha = 0.45f), Color.Transparent, BgDark)
                        )
                    )
                )

                // Each circular button applies status bar padding after its 16dp margin, so it
                // sits below the status bar inset.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.padding(16.dp).statusBarsPadding().align(Alignment.TopStart).size(42.dp)
                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.65f)).border(1.dp, GlassBorder, CircleShape)
                ) {
                    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null, tint = Color.White)
                }

                // Hands the whole StreamItem back. The icon and tint only mirror the isFavorite
                // flag from the caller, so the heart changes only after the caller updates that
                // flag.
                IconButton(
                    onClick = { onFavoriteToggle(series) },
                    modifier = Modifier.padding(16.dp).statusBarsPadding().align(Alignment.TopEnd).size(42.dp)
                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.65f)).border(1.dp, GlassBorder, CircleShape)
                ) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = null,
                        tint = if (isFavorite) PrimaryRed else Color.White
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).align(Alignment.BottomCenter),
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    AsyncImage(
                        model = series.streamIcon,
                        contentDescription = series.name,
                        modifier = Modifier.width(90.dp).height(130.dp).clip(RoundedCornerShape(10.dp)).border(1.dp, GlassBorder, RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop
                    )

                    Column(modifier = Modifier.weight(1f).padding(bottom = 2.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Title prefers the detail name and falls back to the list item's name
                        // when the detail is null or its name is blank.
                        val title = seriesDetail?.info?.name?.takeIf { it.isNotBlank() } ?: series.name
                        Text(text = title, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 22.sp)

                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A blank rating or exactly "0" hides the badge. take(3) keeps the
                            // first three characters, so "8.75" shows as "8.7" and "10.0" as
                            // "10.".
                            if (series.rating.isNotBlank() && series.rating != "0") {
                                Surface(shape = RoundedCornerShape(6.dp), color = AccentGoldGlow, border = BorderStroke(1.dp, AccentGold)) {
                                    Text(text = "★ ${series.rating.take(3)}", color = AccentGold, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                                }
                            }
                            // This badge counts the detail's seasons list, while the chips below
                            // are built from the episodes map keys.
                            if (seriesDetail?.seasons?.isNotEmpty() == true) {
                                Surface(shape = RoundedCornerShape(6.dp), color = PrimaryRedGlow, border = BorderStroke(1.dp, PrimaryRed)) {
                                    Text(text = "${seriesDetail.seasons.size} مواسم", color = PrimaryRed, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                                }
                            }
                        }
                    }
                }
            }
        }

        item {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Plot uses the same detail-then-list fallback, and the text is skipped when both
                // are blank.
                val plotText = seriesDetail?.info?.plot?.takeIf { it.isNotBlank() } ?: series.plot
                if (plotText.isNotBlank()) {
                    Text(text = plotText, color = TextSecondary, fontSize = 13.sp, lineHeight = 20.sp)
                }

                if (seriesDetail != null && seriesDetail.episodes.isNotEmpty()) {
                    // Snapshot of the season keys in map order; the chip indexes below point into
                    // this list.
                    val keys = seriesDetail.episodes.keys.toList()

                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(text = "المواسم (${keys.size})", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)

                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Items are positional with no key, so each chip's remembered
                            // interaction source belongs to its index, not to a season key.
                            items(keys.size) { index ->
                                val key = keys[index]
                                val isSelected = key == selectedSeasonKey
                                val seasonSource = remember { MutableInteractionSource() }
                                val seasonFocused by seasonSource.collectIsFocusedAsState()

                                // Focus outranks selection: a focused, selected chip shows a white
                                // 2dp border over its red fill, and an unfocused, unselected chip
                                // gets a transparent border.
                                val borderColor = when {
                                    seasonFocused -> Color.White
                                    isSelected -> PrimaryRed
                                    else -> Color.Transparent
                                }
                                val borderWidth = if (seasonFocused) 2.dp else if (isSelected) 1.5.dp else 1.dp
                                val bgColor = if (isSelected) PrimaryRed else Color.Black.copy(alpha = 0.5f)

                                Box(
                                    modifier = Modifier
                                        .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(bgColor)
                                        .clickable(interactionSource = seasonSource, indication = ripple(bounded = true, color = PrimaryRed)) { onSeasonSelect(key) }
                                        .padding(horizontal = 14.dp, vertical = 8.dp)
                                ) {
                                    // padStart(2, '0') pads short keys: "3" becomes "03", while
                                    // "12" and longer keys stay as they are.
                                    Text(text = key.padStart(2, '0'), color = if (isSelected) Color.White else TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Loading comes first: while isLoading is true, the spinner replaces the episode rows even
        // if an earlier detail is still present.
        if (isLoading) {
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = PrimaryRed)
                }
            }
        } else if (seriesDetail != null && seriesDetail.episodes.isNotEmpty()) {
            // Episode ids serve as lazy keys, so they must be unique within the shown list,
            // because lazy lists reject duplicate keys.
            items(episodes, key = { it.id }) { episode ->
                val episodeUrl = "series_${series.id}_s${seasonNum}_ep${episode.id}"
                // The progress record is found by an id built from the series id, the season
                // number and the episode id. For series 42, season key "2" and episode 901 the id
                // is "series_42_s2_ep901". firstOrNull scans the whole progress list for each row.
                val historyItem = progressItems.firstOrNull { it.contentId == episodeUrl }
                // With no history entry, position and duration are both zero, so the episode
                // counts as neither in progress nor completed.
                val positionMs = historyItem?.positionMs ?: 0L
                val durationMs = historyItem?.durationMs ?: 0L
                val hasProgress = positionMs > 0L

                // The completion rule lives in WatchProgressManager; this screen only uses its
                // boolean.
                val isCompleted = WatchProgressManager.isCompleted(positionMs, durationMs)
                // Fraction of the episode watched; a zero duration gives 0 instead of dividing by
                // zero. For example, 30000 ms of 120000 ms gives 0.25.
                val progressPct = if (durationMs > 0) positionMs.toFloat() / durationMs.toFloat() else 0f

                val cardSource = remember { MutableInteractionSource() }
                val cardFocused by cardSource.collectIsFocusedAsState()

                // Border priority: focus first, then completed in translucent green, then partial
                // progress in translucent red, otherwise the neutral glass border.
                val cardBorderColor = when {
                    cardFocused -> AccentGold
                    isCompleted -> Color(0xFF22c55e).copy(alpha = 0.45f)
                    hasProgress -> PrimaryRed.copy(alpha = 0.45f)
                    else -> GlassBorder
                }
                val cardBorderWidth = if (cardFocused) 2.dp else 1.dp

                // The first padding is an outer margin outside the border. clip then bounds the
                // ripple and the background to the rounded shape, and the last 12dp padding
                // applies only to the content. A tap resumes only when there is progress, the
                // episode is not completed and a resume callback exists. In that case it passes
                // the saved position and the derived season number; otherwise the episode plays
                // from the start.
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth().border(cardBorderWidth, cardBorderColor, RoundedCornerShape(10.dp)).clip(RoundedCornerShape(10.dp)).clickable(interactionSource = cardSource, indication = ripple(bounded = true, color = PrimaryRed)) { if (hasProgress && !isCompleted && onResumeEpisode != null) onResumeEpisode(episode, positionMs, seasonNum) else onPlayEpisode(episode) }.background(SurfaceCard).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Fixed 70x48dp thumbnail. The image or play icon is drawn first, and the
                    // progress overlay is drawn on top of it in the same Box.
                    Box(modifier = Modifier.size(70.dp, 48.dp).clip(RoundedCornerShape(6.dp)).background(BgDark), contentAlignment = Alignment.Center) {
                        val epImage = episode.movieImage.takeIf { it.isNotBlank() }

                        if (epImage != null) {
                            AsyncImage(model = epImage, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, tint = PrimaryRed, modifier = Modifier.size(20.dp))
                        }

                        // The overlay appears only for episodes with saved progress. It adds a
                        // dimming layer and a progress ring, plus a small play triangle centred on
                        // the ring for unfinished episodes.
                        if (hasProgress) {
                            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                            Canvas(modifier = Modifier.size(28.dp)) {
                                // A stroke is centred on its path, so the arc's diameter is
                                // reduced by one stroke width to keep the whole ring inside the
                                // canvas. The local size shadows the DrawScope size, which is why
                                // the offsets read this.size. At density 2 the canvas is 56px, the
                                // stroke 8px, the diameter 48px and each offset 4px.
                                val stroke = 4.dp.toPx()
                                val size = size.minDimension - stroke
                                val startX = (this.size.width - size) / 2
                                val startY = (this.size.height - size) / 2
                                // A faint full circle is drawn first as the track under the
                                // coloured arc.
                                drawArc(color = Color.White.copy(alpha = 0.25f), startAngle = -90f, sweepAngle = 360f, useCenter = false, topLeft = Offset(startX, startY), size = Size(size, size), style = Stroke(width = stroke))
                                if (isCompleted) {
                                    drawArc(color = GreenOk, startAngle = -90f, sweepAngle = 360f, useCenter = false, topLeft = Offset(startX, startY), size = Size(size, size), style = Stroke(width = stroke))
                                } else {
                                    // Starts at the top (-90°) and sweeps clockwise by the watched
                                    // fraction, so 0.25 gives 90°. coerceIn keeps at least 1°
                                    // visible for tiny progress and stops at a full turn if the
                                    // position exceeds the duration.
                                    drawArc(color = PrimaryRed, startAngle = -90f, sweepAngle = (progressPct * 360f).coerceIn(1f, 360f), useCenter = false, topLeft = Offset(startX, startY), size = Size(size, size), style = Stroke(width = stroke, cap = StrokeCap.Round))
                                }
                            }
                            if (!isCompleted) {
                                Canvas(modifier = Modifier.size(28.dp)) {
                                    // tr is half the triangle's height. Its back corners sit at cx
                                    // − 0.5tr and its tip at cx + 0.8tr, so it points right. At
                                    // density 2, tr is 6px, which gives a triangle 12px tall and
                                    // 7.8px wide.
                                    val cx = size.width / 2; val cy = size.height / 2; val tr = 3.dp.toPx()
                                    val path = Path().apply { moveTo(cx - tr * 0.5f, cy - tr); lineTo(cx - tr * 0.5f, cy + tr); lineTo(cx + tr * 0.8f, cy); close() }
                                    drawPath(path, color = Color.White, style = Fill)
                                }
                            }
                        }
                    }

                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // A blank title becomes a numbered episode label built from episodeNum.
                        val title = episode.title.ifBlank { "الحلقة ${episode.episodeNum}" }
                        Text(text = title, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)

                        val episodePlot = episode.plot.takeIf { it.isNotBlank() }
                        if (episodePlot != null) {
                            Text(text = episodePlot, color = TextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }

                        // Completed overrides partial progress. The time text is the saved
                        // position passed through manager.format.
                        if (isCompleted) {
                            Text(text = "✓ تم المشاهدة بالكامل", color = GreenOk, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        } else if (hasProgress) {
                            Text(text = manager.format(positionMs), color = PrimaryRed, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }

                    // The trailing icon repeats the three states: a green check when completed, a
                    // filled play circle when partly watched, and a plain play arrow otherwise.
                    Icon(imageVector = if (isCompleted) Icons.Default.CheckCircle else if (hasProgress) Icons.Default.PlayCircleFilled else Icons.Default.PlayArrow, contentDescription = null, tint = if (isCompleted) GreenOk else PrimaryRed, modifier = Modifier.size(22.dp))
                }
            }
        } else {
            // Shown when not loading and the detail is null or its episodes map is empty.
            item {
                EmptyView("لم يتم العثور على حلقات لهذا المسلسل.")
            }
        }
    }
}

/**
 * تخطيط شاشة التلفاز الأصلي (TV)
 */
@Composable
private fun TvSeriesDetailLayout(
    series: StreamItem,
    seriesDetail: SeriesDetail?,
    selectedSeasonKey: String,
    onSeasonSelect: (String) -> Unit,
    isLoading: Boolean,
    isFavorite: Boolean,
    onPlayEpisode: (EpisodeItem) -> Unit,
    onFavoriteToggle: (StreamItem) -> Unit,
    onBack: () -> Unit
) {
    // Same episode selection rule as the phone layout; this layout reads no watch progress.
    val episodes = seriesDetail?.episodes?.get(selectedSeasonKey)
        ?: seriesDetail?.episodes?.values?.firstOrNull()
        ?: emptyList()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 1. خلفية غامضة متدرجة على التلفاز
        val coverUrl = seriesDetail?.info?.cover?.takeIf { it.isNotBlank() } ?: series.streamIcon
        // Unlike the phone header, there is no gray fallback here: a blank URL just leaves the
        // dark screen background.
        if (coverUrl.isNotBlank()) {
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // The horizontal gradient goes from almost opaque dark at the left edge to 60% black at
        // the right edge, so the cover shows most on the right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            BgDark.copy(alpha = 0.98f),
                            BgDark.copy(alpha = 0.92f),
                            Color.Black.copy(alpha = 0.6f)
                        )
                    )
                )
        )

        // 2. زر الرجوع
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .padding(20.dp)
                .size(42.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.7f))
                .border(1.dp, GlassBorder, CircleShape)
                .align(Alignment.TopStart)
        ) {
            // The Row below is composed after this button, so the Row draws on top of it; the side
            // column's top spacer keeps the poster out of the button's area.
            Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "رجوع", tint = Color.White)
        }

        // 3. التخطيط الأفقي (شريط البيانات الجانبي اليسار + شبكة الحلقات اليمين)
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 36.dp, end = 24.dp, top = 20.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(30.dp),
            verticalAlignment = Alignment.Top
        ) {
            // الجانب الأيسر: تفاصيل المسلسل والبوستر (بعرض 280dp)
            Column(
                modifier = Modifier
                    .width(280.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // البوستر
                Spacer(modifier = Modifier.height(40.dp))
                // The Row's 20dp top padding, the 40dp spacer and the 14dp spacing put the poster
                // 74dp from the top, below the back button, which spans 20dp to 62dp.
                Card(
                    modifier = Modifier
                        .width(200.dp)
                        .height(280.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .border(1.5.dp, GlassBorder, RoundedCornerShape(16.dp)),
                    colors = CardDefaults.cardColors(containerColor = SurfaceCard)
                ) {
                    // The poster always uses the list icon, while the background prefers the
                    // detail cover.
                    AsyncImage(
                        model = series.streamIcon,
                        contentDescription = series.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                // عنوان المسلسل
                val displayTitle = seriesDetail?.info?.name?.takeIf { it.isNotBlank() } ?: series.name
                Text(
                    text = displayTitle,
                    color = TextPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 28.sp
                )

                // التقييم وعدد المواسم
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Same badge rules as on the phone: hidden for a blank rating or "0",
                    // otherwise the first three characters are shown.
                    if (series.rating.isNotBlank() && series.rating != "0") {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = AccentGoldGlow,
                            border = BorderStroke(1.dp, AccentGold)
                        ) {
                            Text(
                                text = "★ ${series.rating.take(3)}",
                                color = AccentGold,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                            )
                        }
                    }
                    if (seriesDetail?.seasons?.isNotEmpty() == true) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = PrimaryRedGlow,
                            border = BorderStroke(1.dp, PrimaryRed)
                        ) {
                            Text(
                                text = "${seriesDetail.seasons.size} مواسم",
                                color = PrimaryRed,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                            )
                        }
                    }
                }

                // زر المفضلة
                val favoriteSource = remember { MutableInteractionSource() }
                // The same interaction source is passed to the button, so its focus can be
                // observed. Focus turns the extra border gold and makes it 2dp wide.
                val favoriteFocused by favoriteSource.collectIsFocusedAsState()
                val favoriteBorderColor = if (favoriteFocused) AccentGold else GlassBorder
                val favoriteBorderWidth = if (favoriteFocused) 2.dp else 1.dp

                // The container colour, icon and label follow isFavorite, so they change only
                // after the caller updates that flag.
                OutlinedButton(
                    onClick = { onFavoriteToggle(series) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .border(favoriteBorderWidth, favoriteBorderColor, RoundedCornerShape(10.dp)),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (isFavorite) PrimaryRedGlow else Color.Black.copy(alpha = 0.5f)
                    ),
                    interactionSource = favoriteSource
                ) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (isFavorite) PrimaryRed else Color.White
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = if (isFavorite) "في المفضلة" else "إضافة للمفضلة",
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }

                // وصف المسلسل
                val plotText = seriesDetail?.info?.plot?.takeIf { it.isNotBlank() } ?: series.plot
                // Skipped when both the detail plot and the list plot are blank.
                if (plotText.isNotBlank()) {
                    Text(
                        text = plotText,
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }
            }

            // الجانب الأيمن: المواسم والحلقات
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // مرشّح المواسم (Tabs)
                Spacer(modifier = Modifier.height(10.dp))
                // Season tabs appear only when the detail has at least one season in its episodes
                // map.
                if (seriesDetail != null && seriesDetail.episodes.isNotEmpty()) {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Items are not keyed, so each remembered interaction source follows list
                        // position.
                        items(seriesDetail.episodes.keys.toList()) { seasonKey ->
                            val isSelected = seasonKey == selectedSeasonKey
                            val seasonSource = remember { MutableInteractionSource() }
                            val seasonFocused by seasonSource.collectIsFocusedAsState()

                            // Focus outranks selection here too, but the focused border is gold
                            // instead of the phone's white.
                            val borderColor = when {
                                seasonFocused -> AccentGold
                                isSelected -> PrimaryRed
                                else -> Color.Transparent
                            }
                            val borderWidth = if (seasonFocused) 2.dp else if (isSelected) 1.5.dp else 1.dp
                            val bgColor = if (isSelected) PrimaryRed else Color.Black.copy(alpha = 0.5f)

                            Box(
                                modifier = Modifier
                                    .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(bgColor)
                                    .clickable(
                                        interactionSource = seasonSource,
                                        indication = ripple(bounded = true, color = PrimaryRed)
                                    ) { onSeasonSelect(seasonKey) }
                                    .padding(horizontal = 14.dp, vertical = 6.dp)
                            ) {
                                // The label puts a season word before the padded key, so key "7"
                                // shows as 07.
                                Text(
                                    text = "الموسم ${seasonKey.padStart(2, '0')}",
                                    color = if (isSelected) Color.White else TextPrimary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }

                // The count comes from the current episodes list even while loading, so it reads
                // zero before any detail arrives.
                Text(
                    text = "الحلقات المتاحة (${episodes.size})",
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                // شبكة الحلقات بعمودين
                if (isLoading) {
                    // Loading comes before the empty check; once loading ends, an empty list shows
                    // the empty view instead of a grid.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = PrimaryRed)
                    }
                } else if (episodes.isEmpty()) {
                    EmptyView("لم يتم العثور على حلقات في هذا الموسم")
                } else {
                    // Two fixed columns fill the remaining height. Cells are keyed by episode id,
                    // so ids must be unique within the season.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(bottom = 20.dp)
                    ) {
                        items(episodes, key = { it.id }) { episode ->
                            val episodeSource = remember { MutableInteractionSource() }
                            val episodeFocused by episodeSource.collectIsFocusedAsState()

                            val episodeBorderColor = if (episodeFocused) AccentGold else GlassBorder
                            val episodeBorderWidth = if (episodeFocused) 2.dp else 1.dp
                            // A focused card uses a slightly translucent fill, and the gradient
                            // fades that fill to 88% of its alpha at the bottom.
                            val bgColor = if (episodeFocused) SurfaceCard.copy(alpha = 0.8f) else SurfaceCard
                            val bgBrush = Brush.verticalGradient(listOf(bgColor, bgColor.copy(alpha = 0.88f)))

                            // Both the card and the trailing icon button call onPlayEpisode, so
                            // this layout always starts from the beginning and never uses a saved
                            // position.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(95.dp)
                                    .border(episodeBorderWidth, episodeBorderColor, RoundedCornerShape(12.dp))
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable(
                                        interactionSource = episodeSource,
                                        indication = ripple(bounded = true, color = PrimaryRed)
                                    ) { onPlayEpisode(episode) }
                                    .background(bgBrush)
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(60.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Color.Black)
                                        .border(1.dp, GlassBorder, RoundedCornerShape(8.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Same thumbnail fallback as on the phone: a play icon when
                                    // the episode image is blank.
                                    val epImage = episode.movieImage.takeIf { it.isNotBlank() }
                                    if (epImage != null) {
                                        AsyncImage(model = epImage, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                    } else {
                                        Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, tint = PrimaryRed, modifier = Modifier.size(18.dp))
                                    }
                                }

                                Column(
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    val title = episode.title.ifBlank { "الحلقة ${episode.episodeNum}" }
                                    Text(
                                        text = title,
                                        color = TextPrimary,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 12.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )

                                    Spacer(modifier = Modifier.height(4.dp))

                                    // With no plot, a fixed hint line takes its place so the text
                                    // block is never empty.
                                    val episodePlot = episode.plot.takeIf { it.isNotBlank() }
                                    if (episodePlot != null) {
                                        Text(
                                            text = episodePlot,
                                            color = TextMuted,
                                            fontSize = 10.sp,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            lineHeight = 12.sp
                                        )
                                    } else {
                                        Text(
                                            text = "انقر للمشاهدة على الشاشة الكبيرة",
                                            color = TextMuted,
                                            fontSize = 10.sp
                                        )
                                    }
                                }

                                // The 24dp button is its own click target inside the clickable
                                // card and runs the same play action.
                                IconButton(
                                    onClick = { onPlayEpisode(episode) },
                                    modifier = Modifier.size(24.dp)
                                ) {
                                    Icon(imageVector = Icons.Default.PlayCircleFilled, contentDescription = null, tint = PrimaryRed)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
