/*
 * Draws the section header for the special category group inside a lazy list, with fixed title and
 * subtitle text.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import iraq.max.pro.data.model.PlaylistCategory

class SpecialCategoriesHeader(private val specialCategories: List<PlaylistCategory>) {

    @Composable
    fun LazyItemScope.invoke() {
        // The badge count is the size of the list passed in, so an empty list shows 0.
        CategorySectionHeader(
                                    title = "بث خاص",
                                    subtitle = "باقات البث فائق الجودة والاستقرار",
                                    badgeCount = specialCategories.size
                                )
    }
}
