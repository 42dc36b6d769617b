/*
 * Draws one search suggestion as a rounded card with a border. Tapping the card hands the
 * suggestion text to the query-change callback.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import iraq.max.pro.ui.theme.glassBorder
import iraq.max.pro.ui.theme.surfaceCard

internal class SearchResultItemContent(
    private val items: List<String>,
    private val onQueryChange: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val text = items[index]
        // Keyed on onQueryChange and text, so the click object is rebuilt only when one of them
        // changes, not on every recomposition.
        val onClick = remember(onQueryChange, text) {
            SuggestionClickAction(onQueryChange, text)
        }
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(12.dp),
            color = surfaceCard,
            border = BorderStroke(1.dp, glassBorder)
        ) {
            // Constructs a SuggestionText with an empty first argument and invokes it at once to
            // draw the text inside the card.
            SuggestionText("", text)()
        }
    }
}
