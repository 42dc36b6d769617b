/*
 * Draws the "All" entry at the top of a category list as a focusable, clickable row for remote or
 * keyboard navigation. Content runs inside a lazy list item and reads the shared selectedCatId
 * state to decide its highlight. A click or confirm key writes "all" back to that state and calls
 * onCategorySelect. Left, confirm and Back keys move focus to the channel list or call onClose.
 * Focus is collected from an interaction source and, together with selection, picks the colours
 * and border.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.primaryRedDark

/**
 * The caller owns every field; selectedCatId and localChannels are read during composition, so
 * writes to them from elsewhere recompose this row.
 */
internal class CategoryFocusItem(
    val selectedCatId: MutableState<String>,
    val onCategorySelect: ((String) -> Unit)?,
    val categoryFocusRequester: FocusRequester,
    val onClose: () -> Unit,
    val channelFocusRequester: FocusRequester,
    val localChannels: MutableState<List<StreamItem>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The "all" entry counts as selected when no specific category is chosen.
        val isSelected =
            selectedCatId.value == "all" || selectedCatId.value.isBlank()
        // The interaction source is remembered so the same instance survives recomposition;
        // focusable reports focus changes into it, and collectIsFocusedAsState turns them into
        // state that the styling below reads.
        val focusState = remember { MutableInteractionSource() }
        val isFocused = focusState.collectIsFocusedAsState()
        Surface(
            onClick = remember(selectedCatId, onCategorySelect) {
                {
                    // The state is written before the callback runs. A click only selects and
                    // leaves focus on this row, while the confirm keys below also move focus to
                    // the channels.
                    selectedCatId.value = "all"
                    onCategorySelect?.invoke("all")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(categoryFocusRequester)
                .focusable(interactionSource = focusState)
                .onKeyEvent(
                    remember(selectedCatId, onCategorySelect, onClose) {
                        { keyEvent: KeyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                // Only KeyDown is acted on, and a handled key returns true to
                                // consume the event; every other event type returns false so it
                                // can propagate.
                                when (keyEvent.key) {
                                    Key.DirectionLeft -> {
                                        // Left hands focus to the channel list without changing
                                        // the selection.
                                        channelFocusRequester.requestFocus()
                                        true
                                    }
                                    // These three keys repeat the click's selection and then send
                                    // focus on to the channel list.
                                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                                        selectedCatId.value = "all"
                                        onCategorySelect?.invoke("all")
                                        channelFocusRequester.requestFocus()
                                        true
                                    }
                                    // Back and Escape are consumed here so they go no further once
                                    // onClose has run.
                                    Key.Back, Key.Escape -> {
                                        onClose()
                                        true
                                    }
                                    else -> false
                                }
                            } else {
                                false
                            }
                        }
                    }
                ),
            shape = RoundedCornerShape(8.dp),
            color = when {
                // Focus outranks selection. A row that is focused and selected gets primaryRedDark
                // with a 2dp border. A row that is only selected gets primaryRed with a 1dp
                // border. A row that is neither is transparent with a 0dp border.
                isFocused.value -> primaryRedDark
                isSelected -> primaryRed
                else -> Color.Transparent
            },
            border = BorderStroke(
                width = when {
                    isFocused.value -> 2.dp
                    isSelected -> 1.dp
                    else -> 0.dp
                },
                color = when {
                    isFocused.value -> Color(0xFFFF4D4D)
                    isSelected -> primaryRed
                    else -> Color.Transparent
                },
            ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "All",
                    color = if (isFocused.value || isSelected) Color.White else Color.LightGray,
                )
                // The count is localChannels' current size; reading .value subscribes this row, so
                // replacing the list updates the number.
                Text(
                    text = localChannels.value.size.toString(),
                    color = Color.Gray,
                )
            }
        }
    }
}
