/*
 * Binds one episode to a selection callback, giving an action that passes that episode on each
 * call.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.EpisodeItem

internal class EpisodeSelectAction(
    private val onEpisodeSelect: (EpisodeItem) -> Unit,
    private val ep: EpisodeItem
) : () -> Unit {
    override fun invoke() {
        onEpisodeSelect(ep)
    }
}
