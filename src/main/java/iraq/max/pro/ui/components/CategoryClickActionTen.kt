/*
 * Click action that reports the category's id to onCategorySelect first, then calls onDismiss.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

class CategoryClickActionTen(private val onCategorySelect: (String) -> Unit, private val cat: PlaylistCategory, private val onDismiss: () -> Unit) : () -> Unit {

    override fun invoke() {
        onCategorySelect(cat.categoryId)
        onDismiss()
    }
}
