/*
 * Turns a saved favorite into a video-on-demand stream item, hands it to the movies view model to
 * show its details, then switches the shared route to the movies screen. The item carries the
 * favorite's stream, backup and alternate URLs along with its source code.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState
import iraq.max.pro.data.model.FavoriteItem
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.viewmodel.MoviesViewModel

internal class FavoriteMovieSelect(
        private val moviesViewModel: MoviesViewModel,
        private val currentRoute: MutableState<String>,
) : (FavoriteItem) -> Unit {
    override fun invoke(fav: FavoriteItem) {
        // rawId keeps the text after the first underscore, so "src_42" gives "42" and "a_b_c"
        // gives "b_c"; an id with no underscore is used whole. alternateStreams gets a new mutable
        // copy of the favorite's list.
        val movie =
                StreamItem(
                        id = fav.id,
                        rawId = if (fav.id.contains('_')) fav.id.substringAfter('_') else fav.id,
                        name = fav.name,
                        "",
                        streamType = "vod",
                        streamIcon = fav.iconUrl,
                        streamUrl = fav.streamUrl,
                        backupUrl = fav.backupUrl,
                        alternateStreams = fav.alternateStreams.toMutableList(),
                        sourceCode = fav.sourceCode
                )
        // Details are set on the view model before the route changes.
        moviesViewModel.showMovieDetails(movie)
        currentRoute.value = Screen.Movies.route
    }
}
