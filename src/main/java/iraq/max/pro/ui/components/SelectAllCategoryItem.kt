/*
 * Renders the entry that selects every category as a CategoryListItem inside a lazy list. It
 * decides the selected state and which focus requester this entry gets from the current selected
 * id.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

// The "all" entry is selected when no category or "all" is chosen.
class SelectAllCategoryItem(private val selectedCategoryId: String, private val selectedFocusRequester: FocusRequester, private val firstItemFocusRequester: FocusRequester, private val onCategorySelect: (String) -> Unit, private val onDismiss: () -> Unit) {

    /**
     * Declared on LazyItemScope so it can only be called from inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // isSelected and the focus requester use the same test. A blank id or "all" marks this
        // entry selected and gives it selectedFocusRequester, and any other id gives it
        // firstItemFocusRequester. The click action is rebuilt only when onCategorySelect or
        // onDismiss changes.
        CategoryListItem(
                                    name = "الكل (عرض جميع المحتويات متسلسلة)",
                                    isSelected = selectedCategoryId.isBlank() || selectedCategoryId == "all",
                                    badgeText = "الكل",
                                    onClick = remember(onCategorySelect, onDismiss) { SelectAllCategoryAction(onCategorySelect, onDismiss) },
                                    focusRequester = if (selectedCategoryId.isBlank() || selectedCategoryId == "all") selectedFocusRequester else firstItemFocusRequester
                                )
    }
}
