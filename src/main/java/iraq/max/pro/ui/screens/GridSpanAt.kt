package iraq.max.pro.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import iraq.max.pro.data.model.StreamItem

/**
 * Turns an item-based span function into the index-based form; items must be the list the grid
 * counts, or spans land on wrong cells.
 */
class GridSpanAt(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, StreamItem) -> GridItemSpan,
    private val items: List<StreamItem>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
