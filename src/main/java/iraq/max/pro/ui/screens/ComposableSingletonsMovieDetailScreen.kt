/*
 * Holds fixed composable lambdas for the movie detail screen: two white back-arrow icons and two
 * row contents that each pair an icon, an 8 dp spacer and an Arabic label. As vals of an object,
 * each lambda is built once and the same instance is shared by every place that passes it.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMovieDetailScreen {
    /**
     * Gives screen readers a "Back" label; the two row icons below pass null because their Text
     * already names the row.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, 
            contentDescription = "Back", 
            tint = Color.White
        )
    }

    /**
     * The RowScope receiver means this can only run as the content of a Row-style slot, which lays
     * the icon, spacer and text out horizontally.
     */
    internal val moreInfoLabel: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Info, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("معلومات إضافية")
    }

    internal val similarTitlesLabel: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.AutoAwesome, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("التوصيات المشابهة")
    }

    /**
     * Draws the same icon as backIcon, but as a separate lambda instance.
     */
    internal val secondBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, 
            contentDescription = "Back", 
            tint = Color.White
        )
    }
}
