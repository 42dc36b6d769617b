/*
 * Maps a list index to its category's content type; indexes must stay within items.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

class CategoryContentTypeLookup(private val contentType: (PlaylistCategory) -> Any?, private val items: List<PlaylistCategory>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
