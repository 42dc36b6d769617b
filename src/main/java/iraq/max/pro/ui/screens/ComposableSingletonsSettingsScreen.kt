/*
 * Supplies one shared icon lambda for the settings screen: the Dns icon tinted primaryRed, with a
 * null description so accessibility services treat it as decorative.
 */
package iraq.max.pro.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import iraq.max.pro.ui.theme.primaryRed

internal object ComposableSingletonsSettingsScreen {
    internal val sourcesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Dns, contentDescription = null, tint = primaryRed)
    }
}
