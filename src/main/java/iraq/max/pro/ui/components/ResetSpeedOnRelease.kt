/*
 * Waits for the press to end, whether released or cancelled, then turns off temporary 2x speed.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import iraq.max.pro.player.ExoPlayerManager

internal suspend fun PressGestureScope.resetSpeedOnRelease(
    playerManager: ExoPlayerManager,
    offset: Offset,
) {
    try {
        tryAwaitRelease()
    } finally {
        playerManager.setTemporary2xSpeed(false)
    }
}
