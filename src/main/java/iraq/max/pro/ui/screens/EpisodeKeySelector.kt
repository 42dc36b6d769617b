/*
 * Returns each episode's id as its key, via a reusable function object.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.EpisodeItem

internal object EpisodeKeySelector : (EpisodeItem) -> String {
    override fun invoke(
        it: EpisodeItem,
    ): String {
        return it.id
    }
}
