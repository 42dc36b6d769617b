/*
 * Turns a saved favorite into a series stream item, selects it in the series view model and
 * switches the shared route to the series screen. Unlike the movie path, it passes no stream,
 * backup or alternate URLs, only the id, name, icon and source code.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState
import iraq.max.pro.data.model.FavoriteItem
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.viewmodel.SeriesViewModel

internal class FavoriteSeriesSelect(
        private val seriesViewModel: SeriesViewModel,
        private val currentRoute: MutableState<String>,
) : (FavoriteItem) -> Unit {
    override fun invoke(fav: FavoriteItem) {
        // rawId is taken after the first underscore, as for favorite movies.
        val item =
                StreamItem(
                        id = fav.id,
                        rawId = if (fav.id.contains('_')) fav.id.substringAfter('_') else fav.id,
                        name = fav.name,
                        "",
                        streamType = "series",
                        streamIcon = fav.iconUrl,
                        sourceCode = fav.sourceCode
                )
        seriesViewModel.selectSeries(item)
        currentRoute.value = Screen.Series.route
    }
}
