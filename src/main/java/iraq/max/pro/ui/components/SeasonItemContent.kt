/*
 * Draws one season chip in a lazy list. It looks up the season by index and highlights the chip
 * when that season's number equals the shared selected-season state. Clicking the chip writes its
 * season number into that state, so every chip that reads the state redraws with the new
 * selection.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.model.SeasonInfo
import iraq.max.pro.ui.theme.GlassBorder
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.TextPrimary

internal class SeasonItemContent(
    private val items: List<SeasonInfo>,
    private val selectedSeasonNumberState: MutableState<Int>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int
    ) {
        val season = items[index]
        // Matching is by season number, not by list index, so two seasons with the same number
        // would both show as selected.
        val selected = selectedSeasonNumberState.value == season.seasonNumber

        // Selecting a chip makes its season the current one
        val onClick = remember(selectedSeasonNumberState, season) {
            { selectedSeasonNumberState.value = season.seasonNumber }
        }
        // When selected, both the fill and the border are PrimaryRed; otherwise the chip gets a
        // faint white fill and a GlassBorder outline.
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(12.dp),
            color = if (selected) PrimaryRed else Color.White.copy(alpha = 0.08f),
            border = BorderStroke(1.dp, if (selected) PrimaryRed else GlassBorder)
        ) {
            // A blank name falls back to a label built from the season number, and the selected
            // chip uses white bold text.
            Text(
                text = season.name.ifBlank { "الموسم ${season.seasonNumber}" },
                color = if (selected) Color.White else TextPrimary,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}
