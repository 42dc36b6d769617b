/*
 * Draws the next button's icon from the same seekable state NextAction reads: Forward10 while
 * seekable, otherwise the next-channel icon.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun NextIcon(isSeekableState: State<Boolean>) {
    // Reading the state here recomposes the icon when seekability changes.
    Icon(
        imageVector = if (isSeekableState.value) Icons.Default.Forward10 else IconsaxIcons.nextChannel,
        contentDescription = "Next",
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}
