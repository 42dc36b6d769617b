/*
 * Builds a ChannelWideCard for the item at a lazy list index, marking it favourite when its id is
 * in favoriteIds and passing WidePlayClick and WideFavClick objects bound to that item.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.components.ChannelWideCard

/** Renders one wide channel card in the Live TV list. */
internal class WideItemContent(
    private val items: List<StreamItem>,
    private val favoriteIds: Set<String>,
    private val playerManager: ExoPlayerManager,
    private val prefs: PreferencesManager,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, so it must come from this same list.
        val item = items[index]
        ChannelWideCard(item, item.id in favoriteIds, WidePlayClick(item, playerManager), WideFavClick(item, prefs))
    }
}
