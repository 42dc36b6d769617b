package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import iraq.max.pro.data.model.PlaylistCategory

/**
 * Passed as a LazyColumn content lambda.
 */
private class CategoryModalListContent(
    private val filteredCategories: List<PlaylistCategory>,
    private val searchQuery: MutableState<String>,
    private val selectedCategoryId: String,
    private val selectedFocusRequester: FocusRequester,
    private val firstItemFocusRequester: FocusRequester,
    private val onCategorySelect: (String) -> Unit,
    private val onDismiss: () -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // A whitespace-only query counts as empty and shows the grouped view. Any other query
        // shows one flat list, tagged by source.
        if (searchQuery.value.isBlank()) {
            val zionCats = filteredCategories.filter { it.sourceCode == "ZION" }
            val dramaCats = filteredCategories.filter { it.sourceCode == "DRAMA_LIVE" }
            // Excludes both codes so every category lands in exactly one section, and section keys
            // stay unique.
            val otherCats = filteredCategories.filter { it.sourceCode != "DRAMA_LIVE" && it.sourceCode != "ZION" }
            
            // 1. عنصر الرئيسي
            lazyColumn.item {
                // Emitted even when filteredCategories is empty, so the list always has at least
                // this row.
                AllCategoriesHeader(
                    selectedCategoryId = selectedCategoryId,
                    selectedFocusRequester = selectedFocusRequester,
                    firstItemFocusRequester = firstItemFocusRequester,
                    onCategorySelect = onCategorySelect,
                    onDismiss = onDismiss
                )
            }
            
            // 2. قائمة زاين
            if (zionCats.isNotEmpty()) {
                // A section's header and rows appear only when it has categories, so no empty
                // headers show.
                lazyColumn.item {
                    ZionSectionHeader(zionCats)
                }
                // Keys are prefixed per section so they never collide with other sections' keys or
                // the search keys. A categoryId repeated within one section would still give
                // duplicate keys, which LazyColumn rejects.
                lazyColumn.itemsIndexed(
                    zionCats,
                    key = { _, category -> "zion_${category.categoryId}" }
                ) { _, category ->
                    SectionCategoryItem(
                        category = category,
                        selectedCategoryId = selectedCategoryId,
                        selectedFocusRequester = selectedFocusRequester,
                        onCategorySelect = onCategorySelect,
                        onDismiss = onDismiss
                    )
                }
            }

            // 3. قائمة البث الخاص
            if (dramaCats.isNotEmpty()) {
                lazyColumn.item {
                    DramaLiveSectionHeader(dramaCats)
                }
                lazyColumn.items(
                    dramaCats,
                    key = { category -> "drama_${category.categoryId}" }
                ) { category ->
                    SectionCategoryItem(
                        category = category,
                        selectedCategoryId = selectedCategoryId,
                        selectedFocusRequester = selectedFocusRequester,
                        onCategorySelect = onCategorySelect,
                        onDismiss = onDismiss
                    )
                }
            }
            
            // 4. قائمة أخرى
            if (otherCats.isNotEmpty()) {
                lazyColumn.item {
                    OtherSectionHeader(otherCats)
                }
                lazyColumn.items(
                    otherCats,
                    key = { category -> "other_${category.categoryId}" }
                ) { category ->
                    SectionCategoryItem(
                        category = category,
                        selectedCategoryId = selectedCategoryId,
                        selectedFocusRequester = selectedFocusRequester,
                        onCategorySelect = onCategorySelect,
                        onDismiss = onDismiss
                    )
                }
            }
            
        } else {
            // وضع البحث الشامل
            lazyColumn.itemsIndexed(
                filteredCategories,
                key = { _, category -> "search_${category.categoryId}" }
            ) { index, category ->
                    val isSelected = selectedCategoryId == category.categoryId
                    CategoryListItem(
                        category = category.categoryName,
                        isSelected = isSelected,
                        sourceName = when(category.sourceCode) {
                            "ZION" -> "عراق ماكس"
                            "DRAMA_LIVE" -> "بث خاص"
                            else -> "سيرفر"
                        },
                        onClick = {
                            onCategorySelect(category.categoryId)
                            onDismiss()
                        },
                        selectedFocusRequester = if (isSelected) selectedFocusRequester else if (index == 0) firstItemFocusRequester else null
                    )
            }
        }
    }
}
