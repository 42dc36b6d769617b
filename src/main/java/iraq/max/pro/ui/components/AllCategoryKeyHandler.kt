/*
 * Turns key presses on the "all" category entry into actions: left moves focus to the channel
 * list, a confirm key selects "all" and then moves focus there, and back or escape closes.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class AllCategoryKeyHandler(
    private val channelFocusRequester: FocusRequester,
    private val onCategorySelect: ((String) -> Unit)?,
    private val onClose: () -> Unit,
    private val selectedCatId: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        var result = false
        // Only key-down events are handled; key-up and unlisted keys return false, so the event
        // keeps propagating to other handlers.
        if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.key) {
                Key.DirectionLeft -> {
                    channelFocusRequester.requestFocus()
                    result = true
                }

                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    // The shared state is set before the callback is invoked, and the callback may
                    // be null, so the selection changes even when no callback is given.
                    selectedCatId.value = "all"
                    onCategorySelect?.invoke("all")
                    channelFocusRequester.requestFocus()
                    result = true
                }

                Key.Back, Key.Escape -> {
                    onClose()
                    result = true
                }
            }
        }
        return result
    }
}
