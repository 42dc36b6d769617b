/*
 * Builds the item content for a lazy channel list. ChannelListItem returns a lambda that the list
 * calls with each index, and that lambda draws one channel: its logo, its name and a badge when it
 * is the one playing. Each row keeps its own remembered interaction source, shared by clickable
 * and focusable, so focus alone decides its colours. Only the first row is tied to
 * channelFocusRequester, which lets the caller move focus into the list, and Left sends focus back
 * through categoryFocusRequester. Choosing a channel and closing are passed up through
 * onChannelSelect and onClose.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.theme.glassBorder
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.primaryRedDark
import iraq.max.pro.ui.theme.textPrimary

import kotlin.text.equals
import kotlin.text.isBlank

/**
 * The lambda is returned rather than drawn here, and the index it receives must be within items. A
 * row counts as playing when item.name equals currentTitle ignoring case, so "News HD" matches
 * "news hd".
 */
@Composable
internal fun ChannelListItem(
    items: List<StreamItem>,
    currentTitle: String,
    channelFocusRequester: FocusRequester,
    onChannelSelect: (StreamItem) -> Unit,
    categoryFocusRequester: FocusRequester,
    onClose: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val item = items[i]
    val isPlaying = item.name.equals(currentTitle, ignoreCase = true)
    val channelInteractionSource = remember { MutableInteractionSource() }
    val channelFocused by channelInteractionSource.collectIsFocusedAsState()
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (i == 0) Modifier.focusRequester(channelFocusRequester) else Modifier)
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    // Focus is checked before playing in each of the three whens, so a focused row
                    // that is also playing shows the focused style.
                    channelFocused -> primaryRedDark
                    isPlaying -> primaryRed.copy(alpha = 0.35f)
                    else -> Color.White.copy(alpha = 0.04f)
                }
            )
            .border(
                width = when {
                    // Width and colour follow the same order: 2dp with the fixed colour literal
                    // when focused, 1.2dp primaryRed when playing, and 1dp glassBorder otherwise.
                    channelFocused -> 2.dp
                    isPlaying -> 1.2.dp
                    else -> 1.dp
                },
                color = when {
                    channelFocused -> Color(0xFFFF4D4D)
                    isPlaying -> primaryRed
                    else -> glassBorder
                },
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(
                interactionSource = channelInteractionSource,
                indication = null,
                onClick = { onChannelSelect(item) }
            )
            .focusable(interactionSource = channelInteractionSource)
            .onKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown events are handled. Returning true consumes the key, and false
                // leaves it for other handlers.
                when (keyEvent.key) {
                    Key.DirectionLeft -> { categoryFocusRequester.requestFocus(); true }
                    Key.Enter, Key.DirectionCenter -> { onChannelSelect(item); true }
                    Key.Escape -> { onClose(); true }
                    // The channel up and down keys act like Enter and select this row's own item.
                    Key.ChannelUp, Key.ChannelDown -> { onChannelSelect(item); true }
                    else -> false
                }
            }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The 32dp logo slot keeps the names lined up whether an image or the fallback icon is
        // shown.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.Black.copy(alpha = 0.5f)),
            contentAlignment = Alignment.Center
        ) {
            // A blank or whitespace-only URL falls back to the built-in TV icon instead of being
            // handed to AsyncImage.
            if (!item.streamIcon.isBlank()) {
                AsyncImage(
                    model = item.streamIcon,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize().padding(2.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Icon(
                    IconsaxIcons.liveTv,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = primaryRed
                )
            }
        }

        // Weight 1f gives the name the space left after the logo and the badge, cut to one line
        // with an ellipsis.
        Text(
            item.name,
            modifier = Modifier.weight(1f),
            color = if (isPlaying) Color.White else textPrimary,
            fontSize = 12.sp,
            fontWeight = if (isPlaying) FontWeight.Bold else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        
        // The badge is added only for the playing row, on top of its bold white name.
        if (isPlaying) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(primaryRed)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    "يعمل الآن", 
                    color = Color.White, 
                    fontSize = 9.sp, 
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
