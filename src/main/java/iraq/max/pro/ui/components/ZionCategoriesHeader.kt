/*
 * Draws the section header for the Zion category group inside a lazy list, with fixed title and
 * subtitle text.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import iraq.max.pro.data.model.PlaylistCategory

class ZionCategoriesHeader(private val zionCategories: List<PlaylistCategory>) {

    @Composable
    fun LazyItemScope.invoke() {
        // The badge counts the zionCategories given at construction, so an empty list shows 0.
        CategorySectionHeader(
                                    title = "أقسام عراق ماكس برو",
                                    subtitle = "قنوات وباقات البث المباشر الرسمية",
                                    badgeCount = zionCategories.size
                                )
    }
}
