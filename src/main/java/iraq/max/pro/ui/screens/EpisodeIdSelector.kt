/*
 * Function object that returns an episode's id, typed as Any.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.EpisodeItem

internal object EpisodeIdSelector : (EpisodeItem) -> Any {
    override fun invoke(it: EpisodeItem): Any = it.id
}
