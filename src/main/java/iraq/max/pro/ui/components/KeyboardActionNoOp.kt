/*
 * A keyboard action handler that ignores its scope and does nothing.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.text.KeyboardActionScope

private class KeyboardActionNoOp : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) = Unit
}
