/*
 * Draws the "all" category row as a one-line title followed by a badge showing how many channels
 * are loaded. The title and badge switch to white, bold styling when the entry is selected or
 * focused, and keep muted colors otherwise. The badge is left out when the channel list is empty.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.theme.TextMuted
import iraq.max.pro.ui.theme.TextPrimary

@Composable
internal fun AllCategoryLabel(isAllSelected: Boolean, isAllFocused: State<Boolean>, localChannels: MutableState<List<StreamItem>>) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets the title shrink and ellipsize, so the count badge keeps its size at the
        // end of the row.
        Text(
            text = "الكل (جميع القنوات)",
            color = if (!isAllSelected && !isAllFocused.value) TextPrimary else Color.White,
            fontWeight = if (!isAllSelected && !isAllFocused.value) FontWeight.Medium else FontWeight.Bold,
            fontSize = 11.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // Reading localChannels.value here makes this composable recompose when the list is
        // replaced, so the count stays current. With zero channels, no badge is drawn.
        if (localChannels.value.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        if (!isAllSelected && !isAllFocused.value) Color.Black.copy(alpha = 0.35f) else Color.White.copy(
                            alpha = 0.25f
                        )
                    )
                    .padding(horizontal = 5.dp, vertical = 2.dp)
            ) {
                Text(
                    text = "${localChannels.value.size}",
                    color = if (!isAllSelected && !isAllFocused.value) TextMuted else Color.White,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
