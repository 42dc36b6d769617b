/*
 * Holds ready-made composable lambdas (icons and a text label) as values of singleton objects, so
 * each lambda is created once and the same instance is handed out on every use. Nested objects
 * group them under the screen names they are listed for, and the only differences between entries
 * are the glyph, size, tint and label text.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import iraq.max.pro.ui.theme.accentGold
import iraq.max.pro.ui.theme.textPrimary
import iraq.max.pro.ui.theme.textSecondary

internal object ComposableSingletons {

    /**
     * Every icon in this group is sized to 18dp, and the close icons share the textSecondary tint.
     */
    internal object PlayerViewContainer {

        /**
         * Uses the Close glyph with an 18dp size and the theme's textSecondary colour, and gives
         * "Close" as the content description read by accessibility services.
         */
        internal val closePlayerIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(18.dp),
                tint = textSecondary
            )
        }

        /**
         * The RowScope receiver means this lambda fits only slots that expect row content, such as
         * a Material3 Button's content parameter. Its white text colour is fixed and does not
         * follow the theme.
         */
        internal val doneLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "تم",
                color = Color.White
            )
        }

        /**
         * Uses the Refresh glyph tinted with accentGold, so it stands apart from the grey close
         * icons at the same 18dp size.
         */
        internal val checkConnectionIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "فحص الاتصال",
                modifier = Modifier.size(18.dp),
                tint = accentGold
            )
        }

        /**
         * Same content as closePlayerIcon.
         */
        internal val closeSourcesIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(18.dp),
                tint = textSecondary
            )
        }

        /**
         * Same content as closePlayerIcon.
         */
        internal val closeChoicesIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(18.dp),
                tint = textSecondary
            )
        }
    }

    internal object SeriesDetailsDialog {

        /**
         * No size modifier, so this icon keeps Icon's default 24dp rather than the 18dp used in
         * PlayerViewContainer.
         */
        internal val closeIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                tint = textPrimary
            )
        }
    }
}
