/*
 * Draws one episode row of a phone lazy list. It casts the item at the given index to an episode
 * and looks up that episode's saved watch progress. It then shows a bordered card.
 * PhoneEpisodeClickAction handles the click by resuming or playing from the start, and
 * PhoneEpisodeCardContent draws the body. The progress lookup is cached, and it runs again
 * whenever progressItemsState yields a new list.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.local.WatchProgressItem
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.textPrimary
import iraq.max.pro.ui.theme.textSecondary
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import iraq.max.pro.data.local.WatchProgressManager
import iraq.max.pro.data.model.EpisodeItem
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.theme.glassBorder
import iraq.max.pro.ui.theme.surfaceCard

/**
 * Holds everything a row needs; invoke is called once per index, so items must line up with the
 * indices the list renders.
 */
class PhoneEpisodeItemsContent(
    private val items: List<Any?>,
    private val series: StreamItem,
    private val seasonNum: Int,
    private val progressItemsState: State<List<*>>,
    private val watchProgressManager: WatchProgressManager,
    private val onResumeEpisode: (EpisodeItem, Int, Long) -> Unit,
    private val onPlayEpisode: (EpisodeItem) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Any non-EpisodeItem entry throws ClassCastException, and an index outside items throws
        // too.
        val episode = items[index] as EpisodeItem
        // Watch progress is stored per series, season and episode
        val key = "series_${series.id}_s${seasonNum}_ep${episode.id}"
        // Reading value makes this composable recompose when the progress list changes. The list
        // itself serves only as a remember key.
        val latestProgressItems = progressItemsState.value
        // Keyed on the list as well as the key, so a new progress list forces a fresh lookup. For
        // series id 12, season 2, episode id 34, the key is "series_12_s2_ep34".
        val progressItem = remember(latestProgressItems, key) {
            watchProgressManager.getProgress(key)
        }

        // The click action is rebuilt on each composition, so it always sees the current
        // progressItem.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, glassBorder, RoundedCornerShape(12.dp))
                .clickable(
                    onClick = PhoneEpisodeClickAction(
                        progressItem = progressItem,
                        onResumeEpisode = onResumeEpisode,
                        episode = episode,
                        seasonNum = seasonNum,
                        onPlayEpisode = onPlayEpisode
                    )
                ),
            colors = CardDefaults.cardColors(containerColor = surfaceCard),
            content = {
                PhoneEpisodeCardContent(
                    progressItem = progressItem,
                    episode = episode
                )()
            }
        )
    }
}

/** Resumes a started episode (past 5 s), else plays it from the start. */
internal class PhoneEpisodeClickAction(
    private val progressItem: WatchProgressItem?,
    private val onResumeEpisode: (EpisodeItem, Int, Long) -> Unit,
    private val episode: EpisodeItem,
    private val seasonNum: Int,
    private val onPlayEpisode: (EpisodeItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The check is strict: 5000 ms plays from the start, while 12000 ms calls
        // onResumeEpisode(episode, seasonNum, 12000). With no progress, it plays from the start.
        if (progressItem != null && progressItem.positionMs > 5000) onResumeEpisode(episode, seasonNum, progressItem.positionMs)
        else onPlayEpisode(episode)
    }
}

/** The episode's title and plot, with its saved progress. */
internal class PhoneEpisodeCardContent(private val progressItem: WatchProgressItem?, private val episode: EpisodeItem) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            // A blank title falls back to a fixed label followed by episodeNum.
            Text(episode.title.ifBlank { "الحلقة ${episode.episodeNum}" }, color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // A blank plot is omitted; otherwise it is cut to two lines.
            if (episode.plot.isNotBlank()) Text(episode.plot, color = textSecondary, fontSize = 11.sp, maxLines = 2)
            if (progressItem != null) {
                // The indicator reads the lambda's value as a fraction, where 1 means a full bar.
                LinearProgressIndicator(progress = { progressItem.progressPercent }, color = primaryRed, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            }
        }
    }
}
