/*
 * Maps a category to its id, usable as a stable list key.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

internal object CategoryIdKeyFunction : (PlaylistCategory) -> Any {
    override fun invoke(it: PlaylistCategory) = it.categoryId
}
