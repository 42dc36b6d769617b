/*
 * Builds the rows of a category picker inside a lazy list. When the search box is blank, it shows
 * a select-all row first, then up to three headed sections grouped by the category's source code.
 * When there is a query, it shows one flat list of the already-filtered categories, each tagged
 * with a source badge. Each tap passes the chosen categoryId to onCategorySelect and then calls
 * onDismiss.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import iraq.max.pro.data.model.PlaylistCategory

/**
 * Implements (LazyListScope) -> Unit, so an instance can be passed anywhere a lazy list content
 * lambda is expected. searchQuery is read during invoke, so the mode is chosen each time the list
 * content is built.
 */
private class CategoryModalListContent(
    private val filteredCategories: List<PlaylistCategory>,
    private val searchQuery: MutableState<String>,
    private val selectedCategoryId: String,
    private val selectedFocusRequester: FocusRequester,
    private val firstItemFocusRequester: FocusRequester,
    private val onCategorySelect: (String) -> Unit,
    private val onDismiss: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // isBlank treats a whitespace-only query as empty, so typing only spaces keeps the grouped
        // view.
        if (searchQuery.value.isBlank()) {
            val zionCats = filteredCategories.filter { it.sourceCode == "ZION" }
            val dramaCats = filteredCategories.filter { it.sourceCode == "DRAMA_LIVE" }
            // The three filters split the list with no overlap and keep the original order. For
            // example, codes ZION, DRAMA_LIVE, X and null land one each in zionCats, dramaCats,
            // otherCats and otherCats.
            val otherCats = filteredCategories.filter { it.sourceCode != "DRAMA_LIVE" && it.sourceCode != "ZION" }
            
            // 1. عنصر الرئيسي
            lazyColumn.item {
                // This row is added even when every section is empty, so grouped mode never
                // renders an empty list.
                with(SelectAllCategoryItem(selectedCategoryId, selectedFocusRequester, firstItemFocusRequester, onCategorySelect, onDismiss)) { invoke() }
            }
            
            // 2. قائمة زاين
            if (zionCats.isNotEmpty()) {
                // A section's header is emitted only together with its rows, so no header appears
                // without items under it.
                lazyColumn.item {
                    with(ZionCategoriesHeader(zionCats)) { invoke() }
                }
                // Keys are prefixed per section so they never collide with other sections' keys or
                // the search keys. A categoryId repeated within one section would still give
                // duplicate keys, which LazyColumn rejects; the other section and the search list,
                // whose sources can share an id, add the index.
                lazyColumn.itemsIndexed(
                    zionCats,
                    key = { _, category -> "zion_${category.categoryId}" }
                ) { index, _ ->
                    CategoryIndexedItemContent(zionCats, selectedCategoryId, selectedFocusRequester, onCategorySelect, onDismiss)(this, index)
                }
            }

            // 3. قائمة البث الخاص
            if (dramaCats.isNotEmpty()) {
                lazyColumn.item {
                    with(SpecialCategoriesHeader(dramaCats)) { invoke() }
                }
                lazyColumn.itemsIndexed(
                    dramaCats,
                    key = { _, category -> "drama_${category.categoryId}" }
                ) { index, _ ->
                    CategoryItemContent(dramaCats, selectedCategoryId, selectedFocusRequester, onCategorySelect, onDismiss)(this, index)
                }
            }
            
            // 4. قائمة أخرى
            if (otherCats.isNotEmpty()) {
                lazyColumn.item {
                    with(OtherCategoriesHeaderItem(otherCats)) { invoke() }
                }
                lazyColumn.itemsIndexed(
                    otherCats,
                    key = { index, category -> "other_${category.categoryId}_$index" }
                ) { index, _ ->
                    CategoryServerItemContent(otherCats, selectedCategoryId, selectedFocusRequester, onCategorySelect, onDismiss)(this, index)
                }
            }
            
        } else {
            // وضع البحث الشامل
            lazyColumn.itemsIndexed(
                filteredCategories,
                key = { index, category -> "search_${category.categoryId}_$index" }
            ) { index, category ->
                    val isSelected = selectedCategoryId == category.categoryId
                    // Only the selected row gets selectedFocusRequester, and otherwise only index
                    // 0 gets firstItemFocusRequester. If the selected category is at index 0, no
                    // row receives firstItemFocusRequester. The badge falls back to the generic
                    // label for any sourceCode other than ZION or DRAMA_LIVE. onClick runs the
                    // selection before the dismiss.
                    CategoryListItem(
                        name = category.categoryName,
                        isSelected = isSelected,
                        badgeText = when(category.sourceCode) {
                            "ZION" -> "عراق ماكس"
                            "DRAMA_LIVE" -> "بث خاص"
                            else -> "سيرفر"
                        },
                        onClick = {
                            onCategorySelect(category.categoryId)
                            onDismiss()
                        },
                        focusRequester = if (isSelected) selectedFocusRequester else if (index == 0) firstItemFocusRequester else null
                    )
            }
        }
    }
}
