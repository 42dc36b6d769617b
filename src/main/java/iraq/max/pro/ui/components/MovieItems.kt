/*
 * Renders one grid cell by casting the item at the index to StreamItem. It shows a poster card
 * whose tap reaches the movie callback.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import iraq.max.pro.data.model.StreamItem

internal class MovieItems(
    private val items: List<Any?>,
    private val onMovieClick: (StreamItem) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException if the entry is not a StreamItem.
        val movie = items[index] as StreamItem
        MediaPosterCard(movie, MovieClickAction(onMovieClick, movie))
    }
}
