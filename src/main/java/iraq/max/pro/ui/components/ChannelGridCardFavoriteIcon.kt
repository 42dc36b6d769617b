/*
 * Draws the grid card's favorite heart at 16dp, smaller than the 19dp and 20dp card variants. A
 * true isFavorite gives a filled heart in primaryRed, and false gives an outlined heart in
 * textMuted.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.textMuted

class ChannelGridCardFavoriteIcon(
    private val isFavorite: Boolean
) {
    @Composable
    operator fun invoke() {
        // The contentDescription stays "Favorite" whatever the state, so only the shape and colour
        // show whether the item is favorited.
        Icon(
            if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = "Favorite",
            modifier = Modifier.size(16.dp),
            tint = if (isFavorite) primaryRed else textMuted
        )
    }
}
