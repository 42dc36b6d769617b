/*
 * Builds a ChannelCard for the item at a lazy list index, marking it favourite when its id is in
 * favoriteIds and wiring clicks to per-item callbacks.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.components.ChannelCard

/** Renders one channel card in the Live TV list. */
internal class CardItemContent(
    private val items: List<StreamItem>,
    private val favoriteIds: Set<String>,
    private val playerManager: ExoPlayerManager,
    private val prefs: PreferencesManager,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Each call creates a new CardPlayClick and CardFavClick bound to this item.
        ChannelCard(item, item.id in favoriteIds, CardPlayClick(item, playerManager), CardFavClick(item, prefs))
    }
}
