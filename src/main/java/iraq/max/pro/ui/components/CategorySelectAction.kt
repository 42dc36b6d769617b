/*
 * Click action for one category row: stores cat.categoryId in selectedCatId, then passes that id
 * to onCategorySelect if it is non-null.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import iraq.max.pro.data.model.PlaylistCategory

internal class CategorySelectAction(
    val cat: PlaylistCategory,
    val onCategorySelect: ((String) -> Unit)?,
    val selectedCatId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedCatId.value = cat.categoryId
        onCategorySelect?.invoke(cat.categoryId)
    }
}
