/*
 * Key handling for one specific category row, as a (KeyEvent) -> Boolean function. Only KeyDown
 * events for the listed keys return true; other event types and other keys return false and
 * propagate. Left moves focus to the channel list. Center, Enter and NumPadEnter store
 * cat.categoryId, call onCategorySelect, then move focus to the channel list. Back and Escape call
 * onClose.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import iraq.max.pro.data.model.PlaylistCategory

internal class CategoryKeyHandler(
    val channelFocusRequester: FocusRequester,
    val cat: PlaylistCategory,
    val onCategorySelect: ((String) -> Unit)?,
    val onClose: () -> Unit,
    val selectedCatId: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ke: KeyEvent): Boolean {
        if (ke.type != KeyEventType.KeyDown) return false
        return when (ke.key) {
            Key.DirectionLeft -> {
                channelFocusRequester.requestFocus()
                true
            }
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                selectedCatId.value = cat.categoryId
                onCategorySelect?.invoke(cat.categoryId)
                channelFocusRequester.requestFocus()
                true
            }
            Key.Back, Key.Escape -> {
                onClose()
                true
            }
            else -> false
        }
    }
}
