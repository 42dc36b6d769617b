/*
 * Opens a chosen movie by handing it to the movies view model, switching to the movies screen and
 * closing search. Closing search here leaves the query text unchanged.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.viewmodel.MoviesViewModel

internal class MovieSelect(
        private val moviesViewModel: MoviesViewModel,
        private val currentRoute: MutableState<String>,
        private val isSearchActive: MutableState<Boolean>,
) : (StreamItem) -> Unit {
    override fun invoke(movie: StreamItem) {
        moviesViewModel.showMovieDetails(movie)
        currentRoute.value = Screen.Movies.route
        isSearchActive.value = false
    }
}
