/*
 * Click action that passes this category's id to onCategorySelect and only afterwards calls
 * onDismiss.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

class CategoryClickActionFour(private val onCategorySelect: (String) -> Unit, private val cat: PlaylistCategory, private val onDismiss: () -> Unit) : () -> Unit {

    override fun invoke() {
        onCategorySelect(cat.categoryId)
        onDismiss()
    }
}
