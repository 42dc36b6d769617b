/*
 * Draws the grid card for one index. It reads the item from items and marks it as a favorite when
 * its id is in favoriteIds. Tap plays the item and long press toggles it as a favorite, each
 * through a new click object bound to that item.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.components.ChannelGridCard

class GridItemContent(
    private val items: List<StreamItem>,
    private val favoriteIds: Set<Any?>,
    private val playerManager: ExoPlayerManager,
    private val prefs: PreferencesManager
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // items must match the item count the grid was given, since an index past its end throws
        // here.
        val item = items[index]
        ChannelGridCard(
            channel = item,
            isFavorite = favoriteIds.contains(item.id),
            onClick = GridPlayClick(item, playerManager),
            onLongClick = GridFavClick(item, prefs)
        )
    }
}
