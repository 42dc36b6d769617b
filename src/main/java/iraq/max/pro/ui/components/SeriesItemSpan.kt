/*
 * Adapts an item-aware span function to the index-only form a lazy grid expects, looking up the
 * item and running the function in the grid's span scope.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import iraq.max.pro.data.model.StreamItem

class SeriesItemSpan(
    private val span: (
        LazyGridItemSpanScope.(index: Int, item: StreamItem) -> GridItemSpan
    ),
    private val items: List<StreamItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
