/*
 * Opens a chosen series by selecting it in the series view model, switching to the series screen
 * and closing search. Closing search here leaves the query text unchanged.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.viewmodel.SeriesViewModel

internal class SeriesSelect(
        private val seriesViewModel: SeriesViewModel,
        private val currentRoute: MutableState<String>,
        private val isSearchActive: MutableState<Boolean>,
) : (StreamItem) -> Unit {
    override fun invoke(series: StreamItem) {
        seriesViewModel.selectSeries(series)
        currentRoute.value = Screen.Series.route
        isSearchActive.value = false
    }
}
