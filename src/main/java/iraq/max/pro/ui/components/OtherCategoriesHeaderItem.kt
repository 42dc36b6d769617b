/*
 * Draws the section header for the other categories, passing two fixed Arabic strings and the
 * list's size as the count.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import iraq.max.pro.data.model.PlaylistCategory

internal class OtherCategoriesHeaderItem(private val otherCategories: List<PlaylistCategory>) {
    @Composable
    fun LazyItemScope.invoke() {
        CategorySectionHeader("سيرفرات البث", "سيرفرات وقوائم البث المتعددة", otherCategories.size)
    }
}
