/*
 * Renders the lazy-list row for the category at a given index, showing its name unchanged with a
 * fixed Arabic tag and sending clicks to CategoryClickAction.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import iraq.max.pro.data.model.PlaylistCategory

class CategoryIndexedItemContent(private val items: List<PlaylistCategory>, private val selectedCategoryId: String?, private val selectedFocusRequester: FocusRequester?, private val onCategorySelect: (String) -> Unit, private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val category = items[index]
        val isSelected = selectedCategoryId == category.categoryId
        // Only rows whose id equals selectedCategoryId receive the focus requester; every other
        // row gets null.
        CategoryListItem(category.categoryName, isSelected, "عراق ماكس", CategoryClickAction(onCategorySelect, category, onDismiss), focusRequester = if (isSelected) selectedFocusRequester else null)
    }
}
