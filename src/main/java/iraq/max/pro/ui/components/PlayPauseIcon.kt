/*
 * Draws the play/pause button's icon from the observed playback status, showing the action a tap
 * would take.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import iraq.max.pro.player.PlaybackStatus

@Composable
internal fun PlayPauseIcon(playbackStatusState: State<PlaybackStatus>) {
    Icon(
        imageVector = if (playbackStatusState.value == PlaybackStatus.PLAYING) {
            Icons.Default.Pause
        } else {
            Icons.Default.PlayArrow
        },
        contentDescription = "Play/Pause",
        modifier = Modifier.size(28.dp),
        tint = Color.White
    )
}
