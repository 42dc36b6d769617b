/*
 * Handles an episode pick: the supplied callback takes it if present, otherwise the player starts
 * it as series playback under a combined title; the episodes drawer closes either way.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import iraq.max.pro.data.model.EpisodeItem
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager

internal class EpisodeSelectListener(
    private val onSelectEpisode: ((EpisodeItem) -> Unit)?,
    private val selectedSeries: StreamItem?,
    private val seriesDetail: SeriesDetail?,
    private val playerManager: ExoPlayerManager,
    private val showEpisodesDrawer: MutableState<Boolean>,
) : (EpisodeItem) -> Unit {
    override fun invoke(ep: EpisodeItem) {
        if (onSelectEpisode != null) onSelectEpisode.invoke(ep)
        else {
            // The title comes from the selected series, then the series detail, else empty; series
            // "Show" with episode "Ep 1" gives "Show - Ep 1".
            val seriesTitle = selectedSeries?.name ?: seriesDetail?.info?.name.orEmpty()
            val full = if (seriesTitle.isNotBlank()) "$seriesTitle - ${ep.title}" else ep.title
            playerManager.play(full, ep.streamUrl, additionalAlternates = ep.alternateStreams, type = "series")
        }
        showEpisodesDrawer.value = false
    }
}
