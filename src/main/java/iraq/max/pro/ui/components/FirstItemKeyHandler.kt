/*
 * Key-event handler that sends a D-pad down press to the focus requester it was given. It returns
 * true only when it consumed the event.
 */
package iraq.max.pro.ui.components

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Moves focus to the first list item when D-pad down is pressed.
class FirstItemKeyHandler(private val firstItemFocusRequester: FocusRequester) : (KeyEvent) -> Boolean {

    override fun invoke(it: KeyEvent): Boolean {
        // Only the KeyDown of DirectionDown is handled, and the matching KeyUp and every other key
        // return false so they keep propagating.
        return if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                                            // Any exception from requestFocus is caught and turned
                                            // into false, so the press is reported unhandled
                                            // instead of crashing.
                                            try {
                                                firstItemFocusRequester.requestFocus()
                                                true
                                            } catch (e: Exception) { false }
                                        } else false
    }
}
