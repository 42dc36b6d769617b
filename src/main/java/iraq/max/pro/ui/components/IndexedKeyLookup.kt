/*
 * Adapts a two-argument key function to an index-only one by looking up the item at that index.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

class IndexedKeyLookup(private val key: (Int, PlaylistCategory) -> Any, private val items: List<PlaylistCategory>) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
