/*
 * Adapts a per-season key function into an index lookup, reading the season from items first.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.SeasonInfo

internal class SeasonItemKey(
    private val key: (SeasonInfo) -> Any,
    private val items: List<SeasonInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
