/*
 * Shows a full-screen modal consent prompt over a dark backdrop, with a bordered card that grows
 * wider and more padded in TV mode. ConsentContent inside gets the same TV flag and callbacks.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import iraq.max.pro.ui.theme.glassBorderAccent
import iraq.max.pro.ui.theme.surfaceCard

/**
 * Holds no state, so the dialog stays shown until the caller stops composing it after either
 * callback.
 */
@Composable
fun PrivacyConsentDialog(
    onConsentGranted: () -> Unit,
    onConsentDeclined: () -> Unit,
    isTvMode: Boolean = false
) {
    // Back press declines; tapping outside does not dismiss
    Dialog(
        onDismissRequest = onConsentDeclined,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // With the platform width turned off, this Box fills the window and draws the scrim
        // itself.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.85f))
                .padding(if (isTvMode) 32.dp else 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Clip and border share this radius so the outline follows the clipped corners.
            val cornerRadius = 24.dp
            // fillMaxWidth works within the widthIn cap: a 360 dp phone gives 328 dp after
            // padding, while wider screens stop at 400 dp, or 560 dp on TV.
            Card(
                modifier = Modifier
                    .widthIn(max = if (isTvMode) 560.dp else 400.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(cornerRadius))
                    .border(1.5.dp, glassBorderAccent, RoundedCornerShape(cornerRadius)),
                colors = CardDefaults.cardColors(containerColor = surfaceCard)
            ) {
                ConsentContent(
                    isTvMode = isTvMode,
                    onConsentGranted = onConsentGranted,
                    onConsentDeclined = onConsentDeclined
                )
            }
        }
    }
}
