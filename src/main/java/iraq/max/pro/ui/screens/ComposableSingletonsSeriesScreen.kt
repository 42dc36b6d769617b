/*
 * Supplies one shared grid-item lambda for the series screen that draws a placeholder poster
 * filling the cell width at a fixed 165 dp height.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import iraq.max.pro.ui.components.MediaPosterSkeleton

internal object ComposableSingletonsSeriesScreen {
    /**
     * The Int item index is ignored, so every placeholder cell is the same.
     */
    internal val posterSkeleton: @Composable (LazyGridItemScope.(Int) -> Unit) = { _ ->
        MediaPosterSkeleton(Modifier.fillMaxWidth().height(165.dp))
    }
}
