/*
 * Renders one category row as an indented tree branch with a fixed Arabic tag, and sends clicks to
 * CategoryClickAction.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import iraq.max.pro.data.model.PlaylistCategory

/**
 * Individual category item in the modal list
 */
class CategoryItemContent(private val items: List<PlaylistCategory>, private val selectedCategoryId: String?, private val selectedFocusRequester: FocusRequester?, private val onCategorySelect: (String) -> Unit, private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val category = items[index]
        val isSelected = selectedCategoryId == category.categoryId
        // The Arabic prefix is removed with its trailing space, or failing that without it, and
        // the rest is trimmed; for example, the prefix followed by "News" displays as "  ├──
        // News".
        val label = "  ├── ${category.categoryName.removePrefix("بث خاص | ").removePrefix("بث خاص |").trim()}"
        CategoryListItem(label, isSelected, "بث خاص", CategoryClickAction(onCategorySelect, category, onDismiss), focusRequester = if (isSelected) selectedFocusRequester else null)
    }
}
