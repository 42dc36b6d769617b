/*
 * Adapts a key function that takes an index and an episode into an index-only lookup over items.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.EpisodeItem

internal class EpisodeIndexedItemKey(
    private val key: (Int, EpisodeItem) -> Any,
    private val items: List<EpisodeItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
