/*
 * Returns a null key for any index, but still reads items, so an out-of-range index throws.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.EpisodeItem

private class EpisodeIndexedNoKey(
    private val items: List<EpisodeItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
