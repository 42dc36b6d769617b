/*
 * Click action for one episode: it resumes at the saved position when more than 5000 ms were
 * watched, and otherwise plays from the start.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.local.WatchProgressItem
import iraq.max.pro.data.model.EpisodeItem

import kotlin.Unit

internal class ResumeOrPlayClick(
    private val epProgress: WatchProgressItem?,
    private val onResumeEpisode: ((EpisodeItem, Long, Int) -> Unit)?,
    private val ep: EpisodeItem,
    private val seasonNum: Int,
    private val onPlayEpisode: (EpisodeItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (epProgress != null && epProgress.positionMs > 5000) {
            // With a null resume callback, the episode still plays from the start.
            onResumeEpisode?.invoke(ep, epProgress.positionMs, seasonNum) ?: onPlayEpisode(ep)
        } else {
            onPlayEpisode(ep)
        }
    }
}
