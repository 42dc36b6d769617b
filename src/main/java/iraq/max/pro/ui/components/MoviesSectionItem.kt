/*
 * Draws the movies header in a lazy list with the matched-movie count; a click sets the shared
 * selected tab to MOVIES.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import iraq.max.pro.data.model.StreamItem

internal class MoviesSectionItem(
    private val matchedMovies: List<StreamItem>,
    private val selectedTab: MutableState<SearchTab>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember keeps one click lambda across recompositions, giving the header a stable
        // callback.
        SearchSectionHeader(
            "الأفلام",
            matchedMovies.size,
            remember { { selectedTab.value = SearchTab.MOVIES } },
        )
    }
}
