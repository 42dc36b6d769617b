/*
 * Draws the compact row for one index. It reads the item from items and marks it as a favorite
 * when its id is in favoriteIds. Tap plays the item and long press toggles it as a favorite, each
 * through a new click object bound to that item.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.components.ChannelCompactRow

class CompactItemContent(
    private val items: List<StreamItem>,
    private val favoriteIds: Set<Any?>,
    private val playerManager: ExoPlayerManager,
    private val prefs: PreferencesManager
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // items must match the item count the list was given, since an index past its end throws
        // here.
        val item = items[index]
        ChannelCompactRow(
            channel = item,
            isFavorite = favoriteIds.contains(item.id),
            onClick = CompactPlayClick(item, playerManager),
            onLongClick = CompactFavClick(item, prefs)
        )
    }
}
