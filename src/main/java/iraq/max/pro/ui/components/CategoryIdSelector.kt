/*
 * Function object returning a category's id as an untyped value.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

internal object CategoryIdSelector : (PlaylistCategory) -> Any {
    override fun invoke(it: PlaylistCategory) = it.categoryId
}
