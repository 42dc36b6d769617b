/*
 * Wraps content in a Material 3 theme whose dark colour scheme takes its roles from the palette
 * constants, so Material components pick up the red primary, gold secondary and dark surfaces.
 */
package iraq.max.pro.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun IraqMaxProTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = PrimaryRed,
            secondary = AccentGold,
            background = BgDark,
            surface = SurfaceDark,
            onPrimary = TextPrimary,
            onBackground = TextPrimary,
            onSurface = TextPrimary,
            error = ErrorRed
        ),
        content = content
    )
}
