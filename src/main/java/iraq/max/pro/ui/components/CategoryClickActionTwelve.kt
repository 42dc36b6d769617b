/*
 * Click action that hands cat.categoryId to onCategorySelect, then calls onDismiss after the
 * selection.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

class CategoryClickActionTwelve(private val onCategorySelect: (String) -> Unit, private val cat: PlaylistCategory, private val onDismiss: () -> Unit) : () -> Unit {

    override fun invoke() {
        onCategorySelect(cat.categoryId)
        onDismiss()
    }
}
