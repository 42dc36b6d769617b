/*
 * Draws the previous button's icon: Replay10 while the content is seekable, otherwise the
 * previous-channel icon.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PreviousIcon(isSeekableState: State<Boolean>) {
    // Reading the state inside the composable recomposes the icon when seekability changes.
    Icon(
        imageVector = if (isSeekableState.value) Icons.Default.Replay10 else IconsaxIcons.previousChannel,
        contentDescription = "Previous",
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}
