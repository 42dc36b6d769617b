/*
 * Draws a season tab's label: a fixed prefix, then seasonKey, padded inside its container. When
 * selected, the text is white and bold, so it sits on the primaryRed fill that
 * TvSeasonItemsContent gives selected seasons. Otherwise it uses textPrimary at medium weight.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.ui.theme.textPrimary

internal class SeasonLabelContent(
    private val seasonKey: String,
    private val isSelected: Boolean
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "الموسم $seasonKey",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = if (isSelected) Color.White else textPrimary,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
