/*
 * Draws the favourite heart. When isFavorite is true it is filled and tinted PrimaryRed; otherwise
 * it is outlined and tinted TextMuted. The content description is always "Favorite".
 */
package iraq.max.pro.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.TextMuted

@Composable
internal fun FavoriteIcon(isFavorite: Boolean) {
    Icon(
        if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = "Favorite",
        tint = if (isFavorite) PrimaryRed else TextMuted,
    )
}
