/*
 * Provides loading placeholders: a modifier that fades a background's alpha in and out forever,
 * and a rounded chip for lazy rows that uses it. The chip's width follows the item index modulo 3,
 * so index 0 is 90 dp wide, 1 is 120 dp, 2 is 75 dp, and then the cycle repeats.
 */
package iraq.max.pro.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.getValue
import androidx.compose.ui.composed
import iraq.max.pro.ui.theme.SurfaceCardHover
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import iraq.max.pro.ui.theme.glassBorder

// Placeholder chip whose width cycles with the item index.
val shimmerChipPlaceholder: @Composable LazyItemScope.(Int) -> Unit = { index ->
    Box(
        modifier = Modifier.width(if (index % 3 == 0) 90.dp else if (index % 3 == 1) 120.dp else 75.dp).height(34.dp).clip(
            RoundedCornerShape(20.dp)
        ).shimmerLoading().border(width = 1.dp, color = glassBorder, shape = RoundedCornerShape(20.dp))
    )
}

/** A placeholder background that pulses while content loads. */
fun Modifier.shimmerLoading(): Modifier = composed {
    // Alpha runs 0.35 to 0.8 over 900 ms and back, so one full pulse takes 1.8 s. The composed
    // block gives each use its own transition.
    val alpha by rememberInfiniteTransition(label = "shimmer")
        .animateFloat(0.35f, 0.8f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "shimmerAlpha")
    // In the chip, this modifier comes after clip, so the pulsing fill keeps the rounded shape.
    background(SurfaceCardHover.copy(alpha = alpha))
}
