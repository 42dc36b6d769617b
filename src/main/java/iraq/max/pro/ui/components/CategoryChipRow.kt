/*
 * Renders a horizontal, scrollable row of selectable category chips, with a fixed "all" chip first
 * and then one chip per category. CategoryChipRow turns the selected id into a row position,
 * scrolls there whenever the selection or the list changes, and gives each chip a callback that
 * reports its id to the caller. The caller owns the selection and must pass the new id back in for
 * the highlight to move. CategoryChip draws one chip whose look depends on focus first and
 * selection second, and fires its callback on a click or on a center, Enter or keypad Enter key
 * press.
 */
package iraq.max.pro.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.ui.theme.accentGold
import iraq.max.pro.ui.theme.glassBorder
import iraq.max.pro.ui.theme.glassCard
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.primaryRedDark
import iraq.max.pro.ui.theme.textSecondary

/**
 * An empty selectedCategoryId and the id "all" both mean the all chip is selected.
 */
@Composable
fun CategoryChipRow(
    categories: List<PlaylistCategory>,
    selectedCategoryId: String,
    onCategorySelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // This one state object is shared by the scroll effect and the LazyRow, so the effect can move
    // the row.
    val listState = rememberLazyListState()

    // تمرير القائمة إلى الفئة المختارة عند تغيير الفئة أو القائمة
    LaunchedEffect(selectedCategoryId, categories) {
        // Position 0 is the all chip, so categories [A, B, C] with "B" selected give indexOfFirst
        // 1 and target 2. An id that is not in the list falls back to 0.
        val targetIdx = when {
            selectedCategoryId.isEmpty() || selectedCategoryId == "all" -> 0
            else -> {
                val catIdx = categories.indexOfFirst { it.categoryId == selectedCategoryId }
                if (catIdx >= 0) catIdx + 1 else 0  // +1 لأن "الكل" هو index 0
            }
        }
        // targetIdx is never negative here, so only the non-empty check matters: with no
        // categories the row is not scrolled, even though the all chip is still shown.
        if (targetIdx >= 0 && categories.isNotEmpty()) {
            try {
                // This call suspends while the row animates. If the selection changes during the
                // animation, the effect is relaunched and the running scroll is cancelled.
                listState.animateScrollToItem(targetIdx)
            } catch (_: Exception) {}
        }
    }

    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // "الكل" — أول عنصر
        item {
            // This uses the same rule as the scroll effect, so the highlighted chip and the scroll
            // target agree.
            val isAll = selectedCategoryId.isEmpty() || selectedCategoryId == "all"
            // The click lambda is remembered per onCategorySelected, so it stays the same object
            // across recompositions until the callback changes.
            CategoryChip(
                name = "الكل",
                isSelected = isAll,
                onClick = remember(onCategorySelected) { { onCategorySelected("all") } }
            )
        }

        // Items are keyed by categoryId, so ids must be unique in the list, because LazyRow
        // rejects duplicate keys.
        items(categories, key = { it.categoryId }) { category ->
            CategoryChip(
                name = category.categoryName,
                isSelected = selectedCategoryId == category.categoryId,
                onClick = { onCategorySelected(category.categoryId) }
            )
        }
    }
}

@Composable
private fun CategoryChip(
    name: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Passing this source to clickable lets the chip read its own focus state and use it to drive
    // the scale, colors and weight.
    val clickInteractionSource = remember { MutableInteractionSource() }
    val isClickFocused by clickInteractionSource.collectIsFocusedAsState()
    // A focused chip grows to 108% of its size, animated, and shrinks back to 100% when it loses
    // focus.
    val chipScale by animateFloatAsState(
        targetValue = if (isClickFocused) 1.08f else 1f,
        label = "chipScale"
    )

    Box(
        modifier = Modifier
            .scale(chipScale)
            .clip(RoundedCornerShape(20.dp))
            .background(
                when {
                    // Focus takes precedence over selection, so a focused selected chip shows gold
                    // rather than red. Solid colors are written as two-stop gradients so that
                    // every branch yields a Brush.
                    isClickFocused -> Brush.horizontalGradient(
                        listOf(accentGold.copy(alpha = 0.28f), accentGold.copy(alpha = 0.28f))
                    )
                    isSelected  -> Brush.horizontalGradient(listOf(primaryRed, primaryRedDark))
                    else        -> Brush.horizontalGradient(listOf(glassCard, glassCard))
                }
            )
            .border(
                width = if (isClickFocused) 2.dp else 1.dp,
                color = when {
                    isClickFocused -> accentGold
                    isSelected  -> Color.White.copy(alpha = 0.4f)
                    else        -> glassBorder
                },
                shape = RoundedCornerShape(20.dp)
            )
            .clickable(
                interactionSource = clickInteractionSource,
                indication        = null,
                onClick           = onClick
            )
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)) {
                    // The handler reacts only to KeyDown, so one press fires once. Returning true
                    // consumes the key event.
                    onClick(); true
                } else false
            }
            .padding(horizontal = 16.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        // The text is bold whenever the chip is selected or focused.
        Text(
            text       = name,
            color      = when {
                isClickFocused -> accentGold
                isSelected  -> Color.White
                else        -> textSecondary
            },
            fontSize   = 12.sp,
            fontWeight = if (isSelected || isClickFocused) FontWeight.Bold else FontWeight.Medium
        )
    }
}
