/*
 * Draws one category row in a focusable, clickable list for D-pad and touch use. State is shared
 * through selectedCatId: a click or Enter writes this category's id there, then calls
 * onCategorySelect, and each row compares that id to pick its selected look. Focus, tracked
 * through its own interaction source, takes priority over selection for color, border and text
 * weight. Pressing D-pad right moves focus to channelFocusRequester when one is given. A count
 * badge appears when the count, taken from the category or from local channels, is positive.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.data.model.isChannelInCategory
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.PrimaryRedDark
import iraq.max.pro.ui.theme.TextMuted
import iraq.max.pro.ui.theme.TextPrimary

// ══════════════════════════════════════════════════════════════════
// UI Components
// ══════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LazyItemScope.CategoryRow(
    index: Int,
    items: List<PlaylistCategory>,
    selectedCatId: MutableState<String?>,
    localChannelsState: MutableState<List<StreamItem>>,
    onCategorySelect: (PlaylistCategory) -> Unit,
    channelFocusRequester: FocusRequester? = null,
    onClose: () -> Unit = {},
) {
    // index must be a valid position in items, or this lookup throws.
    val category = items[index]
    // Reading selectedCatId.value here makes the row recompose when any row writes a new id, so
    // its highlight updates.
    val isSelected = selectedCatId.value == category.categoryId
    // The remembered source is the one passed to focusable below, so isFocused follows this row's
    // own focus gains and losses.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Stream count from the category (API) or counted from the local channel list
    val localChannels = localChannelsState.value
    // Keyed by the category id and the local list, so the count is recomputed only when either
    // changes.
    val streamCount = remember(category.categoryId, localChannels) {
        // A positive count from the category wins, so 12 is shown even if only 5 local channels
        // match.
        if (category.streamCount > 0) {
            category.streamCount
        } else if (localChannels.isEmpty()) {
            // An empty local list gives 0, which hides the badge.
            0
        } else {
            // This scans every local channel for each row, so for example 3 matches out of 10 give
            // a badge of 3.
            localChannels.count { channel ->
                isChannelInCategory(channel, category, category.categoryId)
            }
        }
    }

    // onClick sets the id before calling onCategorySelect, so the callback already sees this
    // category as selected.
    Surface(
        onClick = {
            selectedCatId.value = category.categoryId
            onCategorySelect(category)
        },
        modifier = Modifier
            .fillMaxWidth()
            .focusable(interactionSource = interactionSource)
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // With no requester, returning false leaves the key unconsumed so default
                    // focus handling can act on it.
                    if (channelFocusRequester != null) {
                        channelFocusRequester.requestFocus()
                        true
                    } else false
                } else if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                    // Select category when Enter is pressed
                    selectedCatId.value = category.categoryId
                    // Enter repeats the click path in the same order. Returning true consumes the
                    // key. Key-up events and other keys return false.
                    onCategorySelect(category)
                    true
                } else false
            },
        shape = RoundedCornerShape(8.dp),
        color = if (isFocused) PrimaryRedDark
               else if (isSelected) PrimaryRed
               else Color.Transparent,
        border = BorderStroke(
            width = if (isFocused) 2.dp else if (isSelected) 1.dp else 0.dp,
            color = if (isFocused) Color(0xFFFF4D4D)
                   else if (isSelected) PrimaryRed
                   else Color.Transparent
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all width left after the badge, so long names are cut with
            // an ellipsis instead of pushing the badge out.
            Text(
                text = category.categoryName,
                color = when {
                    isSelected || isFocused -> Color.White
                    else -> TextPrimary
                },
                fontSize = 11.5.sp,
                fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            
            if (streamCount > 0) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            when {
                                // A translucent white or black backing keeps the count readable on
                                // both the red and the transparent row colors.
                                isSelected || isFocused -> Color.White.copy(alpha = 0.25f)
                                else -> Color.Black.copy(alpha = 0.35f)
                            }
                        )
                        .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = streamCount.toString(),
                        color = when {
                            isSelected || isFocused -> Color.White
                            else -> TextMuted
                        },
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
