/*
 * Draws one season chip in a TV lazy list. It casts the item at the index to a season key string
 * and compares it with selectedSeasonKey. The chip is a clickable Surface labelled by
 * SeasonLabelContent. Its own interaction source tracks focus, so the border reacts to focus
 * separately from selection.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iraq.max.pro.ui.theme.accentGold
import iraq.max.pro.ui.theme.borderSubtle
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.surfaceCard

class TvSeasonItemsContent(
    private val items: List<Any?>,
    private val selectedSeasonKey: String,
    private val onSeasonSelect: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Items must be Strings; any other type throws ClassCastException.
        val seasonKey = items[index] as String
        val isSelected = selectedSeasonKey == seasonKey
        // Remembered so the same source survives recomposition. Passing it to Surface is what lets
        // collectIsFocusedAsState see this Surface's focus.
        val interactionSource = remember { MutableInteractionSource() }
        val isFocused by interactionSource.collectIsFocusedAsState()

        Surface(
            onClick = remember(onSeasonSelect, seasonKey) {
                SeasonSelectAction(
                    onSeasonSelect = onSeasonSelect,
                    seasonKey = seasonKey
                )
            },
            interactionSource = interactionSource,
            shape = RoundedCornerShape(12.dp),
            color = if (isSelected) primaryRed else surfaceCard,
            border = BorderStroke(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) accentGold else {
                    // Focus wins over selection. A focused chip gets a 2 dp gold border; a
                    // selected, unfocused chip gets a 1 dp red border; any other chip gets a 1 dp
                    // borderSubtle border.
                    if (isSelected) primaryRed else borderSubtle
                }
            ),
            content = {
                SeasonLabelContent(
                    seasonKey = seasonKey,
                    isSelected = isSelected
                )()
            }
        )
    }
}
