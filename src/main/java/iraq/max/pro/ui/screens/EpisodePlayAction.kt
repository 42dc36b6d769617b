/*
 * No-argument callback that hands its stored episode to the onPlayEpisode handler.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.EpisodeItem

internal class EpisodePlayAction(
    private val onPlayEpisode: (EpisodeItem) -> Unit,
    private val episode: EpisodeItem
) : () -> Unit {
    override fun invoke() {
        onPlayEpisode(episode)
    }
}
