/*
 * Turns a span function that takes an item into one that takes an index, passing the span scope on
 * unchanged so the item function can still read line sizes such as maxLineSpan.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import iraq.max.pro.data.model.StreamItem
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridSpanAt(
    private val span: (LazyGridItemSpanScope, StreamItem) -> GridItemSpan,
    private val items: List<StreamItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
