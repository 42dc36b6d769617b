/*
 * Builds a key by joining the episode id and the index with an underscore.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.EpisodeItem

internal object EpisodeItemKey : (Int, EpisodeItem) -> Any {
    override fun invoke(i: Int, ep: EpisodeItem): Any = "${ep.id}_$i"
}
