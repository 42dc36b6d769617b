/*
 * Forwards a poster tap to the movie callback, always with the movie captured at construction, not
 * the clicked argument.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

internal class MovieClickAction(
    private val onMovieClick: (StreamItem) -> Unit,
    private val movie: StreamItem
) : (StreamItem) -> Unit {
    override fun invoke(clicked: StreamItem) {
        onMovieClick(movie)
    }
}
