/*
 * Draws an 18 dp close icon whose tint follows a focus flag held in a Compose State.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.textSecondary

internal class CloseIcon(
    private val closeFocusState: State<Boolean>,
) {
    /**
     * Reading closeFocusState.value inside this composable makes Compose recompose the icon
     * whenever the flag changes, so the tint switches to primaryRed when true and textSecondary
     * when false.
     */
    @Composable operator fun invoke() {
        Icon(
            imageVector        = Icons.Default.Close,
            contentDescription = "Close",
            modifier           = Modifier.size(18.dp),
            tint         = if (closeFocusState.value) primaryRed else textSecondary,
        )
    }
}
