/*
 * Composable content for a close button that draws the Close icon and picks its tint from a focus
 * state it only reads.
 */
package iraq.max.pro.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.TextSecondary

// Close icon that turns gold while the close button has focus.
class CloseIconContent(private val isCloseFocused: State<Boolean>) {

    /**
     * The tint comes from isCloseFocused.value, so the icon recomposes and switches between
     * AccentGold and TextSecondary whenever that State changes.
     */
    @Composable
    operator fun invoke() { Icon(
                                imageVector = Icons.Default.Close, contentDescription = "Close",
                                tint = if (isCloseFocused.value) AccentGold else TextSecondary
                            ) }
}
