/*
 * Maps a key event for one channel to an action and reports whether it was consumed. Only KeyDown
 * events act: Right moves focus to the category requester, center or Enter selects the channel,
 * and Back or Escape closes; anything else returns false.
 */
package iraq.max.pro.ui.components

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import iraq.max.pro.data.model.StreamItem

/**
 * Handles focused-channel keyboard/remote interactions.
 */
internal class ChannelKeyHandler(
    private val categoryFocusRequester: FocusRequester,
    private val onChannelSelect: (StreamItem) -> Unit,
    private val channel: StreamItem,
    private val onClose: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return handleKeyEvent(event)
    }

    private fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        return when {
            // Every non-KeyDown event is rejected first, so a press fires its action once rather
            // than on both down and up.
            keyEvent.type != KeyEventType.KeyDown -> false

            keyEvent.key == Key.DirectionRight -> {
                categoryFocusRequester.requestFocus()
                true
            }

            keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter -> {
                onChannelSelect(channel)
                true
            }

            keyEvent.key == Key.Back || keyEvent.key == Key.Escape -> {
                onClose()
                true
            }

            else -> {
                // Returning false leaves unhandled keys, such as Left, Up and Down, to other
                // handlers.
                false
            }
        }
    }
}
