/*
 * Renders the header block of a series detail list item: a title, rating and season-count badges,
 * genre, plot, an optional continue-watching card, a section heading and a row of season chips.
 * Text fields come from seriesDetail when present and non-blank, and otherwise from the
 * StreamItem. Watch progress is read through a State, so the continue-watching card appears or
 * changes on recomposition when that list changes. Clicking the card runs ContinueWatchingClick,
 * which maps the saved content id back to an episode and then resumes or plays it. The selected
 * season is hoisted: selectedSeasonKey is passed in, and onSeasonSelect reports a chip tap back to
 * the caller.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import iraq.max.pro.data.local.WatchProgressItem
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.data.model.EpisodeItem
import iraq.max.pro.ui.theme.accentGold
import iraq.max.pro.ui.theme.accentGoldGlow
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.primaryRedGlow
import iraq.max.pro.ui.theme.surfaceCard
import iraq.max.pro.ui.theme.textPrimary
import iraq.max.pro.ui.theme.textSecondary

internal class PhoneSeriesDetailItem(
    private val seriesDetail: SeriesDetail?,
    private val series: StreamItem,
    private val progressItems: State<List<WatchProgressItem>>,
    private val onResumeEpisode: ((EpisodeItem, Long, Int) -> Unit)?,
    private val onPlayEpisode: (EpisodeItem) -> Unit,
    private val selectedSeasonKey: String,
    private val onSeasonSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val detail = seriesDetail
        val item = series
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A missing detail or a blank detail name falls back to the stream's name; for
            // example, a detail name of "" shows item.name.
            Text(
                text = detail?.info?.name?.takeIf { it.isNotBlank() } ?: item.name,
                color = textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 28.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The rating badge is hidden for a blank rating and for the literal "0".
                if (item.rating.isNotBlank() && item.rating != "0") {
                    Surface(shape = RoundedCornerShape(8.dp), color = accentGoldGlow, border = BorderStroke(1.dp, accentGold)) {
                        Text(
                            text = item.rating,
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                }
                // Shown only when the detail has at least one season; three seasons reads "3
                // مواسم".
                if (detail != null && !detail.seasons.isNullOrEmpty()) {
                    Surface(shape = RoundedCornerShape(8.dp), color = primaryRedGlow, border = BorderStroke(1.dp, primaryRed)) {
                        Text(
                            text = detail.seasons.size.let { "$it مواسم" },
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                }
                // Same fallback rule as the title: the detail genre is used only when it is
                // non-blank, and the line is skipped if both are blank.
                val genreText = detail?.info?.genre?.takeIf { it.isNotBlank() } ?: item.genre
                if (genreText.isNotBlank()) {
                    Text(text = "• $genreText", color = textSecondary, fontSize = 12.sp, maxLines = 1)
                }
            }
            val plotText = detail?.info?.plot?.takeIf { it.isNotBlank() } ?: item.plot
            if (plotText.isNotBlank()) {
                Text(text = plotText, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Reading the State by delegation subscribes this composable, so new progress entries
            // trigger recomposition.
            val progress by progressItems
            // First saved progress entry that belongs to an episode of this series
            val seriesProgress = remember(progress, item.id) { progress.firstOrNull { prog -> prog.type == "series" && prog.contentId.startsWith("series_${item.id}_") } }
            // Progress of 5000 ms or less is treated as not started, so no card appears; for
            // example, 4000 ms shows nothing and 6000 ms shows the card.
            if (seriesProgress != null && seriesProgress.positionMs > 5000L) {
                Surface(
                    onClick = ContinueWatchingClick(
                    detail,
                    seriesProgress,
                    onResumeEpisode,
                    onPlayEpisode
                ),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = surfaceCard,
                    border = BorderStroke(1.dp, primaryRed)
                ) {
                    SeriesContinueWatchingHeader(seriesProgress)
                }
            }
            // The heading is always drawn, even when there are no episodes to list below it.
            Text(text = "المواسم والحلقات", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Season chips are drawn only once detail has loaded with a non-empty episodes map.
            if (detail != null && detail.episodes.isNotEmpty()) {
                LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), content = SeasonEpisodesRow(detail, selectedSeasonKey, onSeasonSelect))
            }
        }
    }
}

/** The season chips of a series, as a LazyRow's content. */
internal fun SeasonEpisodesRow(detail: SeriesDetail, selectedSeasonKey: String, onSeasonSelect: (String) -> Unit): LazyListScope.() -> Unit =
    { SeasonTabs(detail, selectedSeasonKey, onSeasonSelect) }

/**
 * Resumes the episode that [progress] was saved for (its content id ends in `_s<season>_ep<id>`),
 * or plays it from the start when no resume callback is given.
 */
internal class ContinueWatchingClick(
    private val detail: SeriesDetail?,
    private val progress: WatchProgressItem,
    private val onResumeEpisode: ((EpisodeItem, Long, Int) -> Unit)?,
    private val onPlayEpisode: (EpisodeItem) -> Unit,
) : () -> Unit {
    /**
     * Resolves the episode from the saved content id at click time, so it uses whatever detail
     * this instance was built with.
     */
    override fun invoke() {
        // For example, "series_12_s2_ep345" gives "345"; if "_ep" is absent, the whole id is kept
        // and normally matches no episode.
        val episodeId = progress.contentId.substringAfterLast("_ep")
        // Searches the episodes of every season together; a null detail or no match makes the
        // click do nothing.
        val episode = detail?.episodes?.values?.flatten()?.firstOrNull { it.id == episodeId } ?: return
        // The elvis falls through to onPlayEpisode only when onResumeEpisode is null, because a
        // non-null callback returns Unit.
        onResumeEpisode?.invoke(episode, progress.positionMs, progress.seasonNum) ?: onPlayEpisode(episode)
    }
}

/**
 * Card body: a bold season and episode line above a full-width bar for the saved progress.
 */
@Composable
internal fun SeriesContinueWatchingHeader(progress: WatchProgressItem) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text("متابعة المشاهدة: الموسم ${progress.seasonNum} - الحلقة ${progress.episodeNum}", color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        // The progress lambda reads progressPercent on every draw, and the indicator clamps the
        // value to 0..1.
        LinearProgressIndicator(progress = { progress.progressPercent }, color = primaryRed, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
    }
}
