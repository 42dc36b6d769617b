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

/**
 * Each val is built once when its object is first used, so every call site shares one lambda
 * instance instead of creating a new one on each recomposition.
 */
internal object ComposableSingletons {

    internal object PlayerViewContainerKt {

        internal val lambda_13: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(18.dp),
                tint = textSecondary
            )
        }

        /**
         * The RowScope receiver lets this be passed as Row-based slot content, such as a button's.
         */
        internal val lambda_14: @Composable RowScope.() -> Unit = {
            Text(
                text = "تم",
                color = Color.White
            )
        }

        /**
         * The contentDescription is what accessibility services read aloud for this icon.
         */
        internal val lambda_15: @Composable () -> Unit = {
            val imageVector = Icons.Default.Refresh
            val contentDescription = "فحص الاتصال"
            val modifier = Modifier.size(18.dp)
            val tint = accentGold
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                modifier = modifier,
                tint = tint
            )
        }

        /**
         * Same content as lambda_13.
         */
        internal val lambda_16: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(18.dp),
                tint = textSecondary
            )
        }

        /**
         * Same content as lambda_13.
         */
        internal val lambda_17: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(18.dp),
                tint = textSecondary
            )
        }
    }

    internal object SeriesDetailsDialogKt {

        /**
         * No size modifier, so this icon keeps Icon's default 24dp rather than the 18dp used in
         * PlayerViewContainerKt.
         */
        internal val lambda_1: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                tint = textPrimary
            )
        }
    }
}
