/*
 * Click handler that passes the captured category's id to the selection callback, then calls the
 * dismiss callback.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

internal class CategoryClickAction(private val onCategorySelect: (String) -> Unit, private val cat: PlaylistCategory, private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        onCategorySelect(cat.categoryId)
        onDismiss()
    }
}
