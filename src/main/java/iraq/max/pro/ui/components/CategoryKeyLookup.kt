/*
 * Maps a list index to its category's key; indexes must stay within items.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

class CategoryKeyLookup(private val key: (PlaylistCategory) -> Any, private val items: List<PlaylistCategory>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
