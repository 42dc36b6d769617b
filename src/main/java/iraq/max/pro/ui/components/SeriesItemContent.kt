/*
 * Composes one grid cell: it picks the series at the given index and shows it as a poster card
 * whose click reports that series to onSeriesClick.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import iraq.max.pro.data.model.StreamItem

class SeriesItemContent(
    private val items: List<StreamItem>,
    private val onSeriesClick: (StreamItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val series = items[index]
        MediaPosterCard(
            item = series,
            onClick = {
                onSeriesClick(series)
            }
        )
    }
}
