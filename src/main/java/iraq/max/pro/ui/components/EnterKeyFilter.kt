/*
 * A key event filter that is true only for a key-down of Enter or numeric-keypad Enter.
 */
package iraq.max.pro.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class EnterKeyFilter : (KeyEvent) -> Boolean {
    /**
     * Requiring KeyDown means the matching key-up of the same press returns false.
     */
    override fun invoke(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
}
