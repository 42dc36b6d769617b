/*
 * Handles key events for a suggestion: a key-down of directional-pad centre, Enter or
 * numeric-keypad Enter submits the suggestion as the query.
 */
package iraq.max.pro.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SuggestionKeyHandler(
    private val onSearchQueryChange: (String) -> Unit,
    private val suggestion: String
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isActive = event.type == KeyEventType.KeyDown &&
            (event.key == Key.DirectionCenter ||
                event.key == Key.Enter ||
                event.key == Key.NumPadEnter)
        if (isActive) onSearchQueryChange(suggestion)
        // Returning true marks the event as consumed. Key-up events and other keys return false
        // and are left unhandled.
        return isActive
    }
}
