/*
 * Renders one search suggestion, chosen by index from a list, as a bordered, focusable and
 * clickable card. Its label is highlighted when it matches the current query. Clicking the card
 * passes the suggestion text to the query callback. While the card is focused, pressing the
 * directional-pad centre key, Enter or numeric-keypad Enter does the same. The click handler and
 * the key handler are remembered with the callback and the suggestion as keys, so they are rebuilt
 * only when one of those changes.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import iraq.max.pro.ui.theme.glassBorder
import iraq.max.pro.ui.theme.surfaceCard

private class SearchSuggestionItem(
    private val items: List<String>,
    private val onSearchQueryChange: (String) -> Unit,
    private val searchQuery: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if the index lies outside items.
        val suggestion = items[index]
        val shape = RoundedCornerShape(8.dp)
        val border = BorderStroke(1.dp, glassBorder)
        val keyboardFocusModifier = Modifier.focusable()
        val suggestionKeyHandler = remember(onSearchQueryChange, suggestion) {
            SuggestionKeyHandler(onSearchQueryChange, suggestion)
        }
        val modifier = keyboardFocusModifier.onKeyEvent(suggestionKeyHandler)
        val clickAction = remember(onSearchQueryChange, suggestion) {
            SuggestionClickAction(onSearchQueryChange, suggestion)
        }
        Surface(
            onClick = clickAction,
            modifier = modifier,
            shape = shape,
            color = surfaceCard,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = border
        ) {
            // The SuggestionText instance is built and then called at once to emit the card's
            // content.
            SuggestionText(
                searchQuery = searchQuery,
                suggestion = suggestion
            )()
        }
    }
}
