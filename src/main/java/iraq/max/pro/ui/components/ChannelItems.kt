/*
 * Renders one channel row of a lazy list by looking up the item at the index. The row is marked
 * favorite when its id is in the given set. Its play and favorite taps go to new click objects
 * bound to that channel.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager

internal class ChannelItems(
    private val items: List<Any?>,
    private val favoriteIds: Set<String>,
    private val playerManager: ExoPlayerManager,
    private val prefs: PreferencesManager
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a StreamItem, so the list must hold only channels.
        val channel = items[index] as StreamItem
        ChannelCard(
            channel = channel,
            isFav = channel.id in favoriteIds,
            onPlay = ChannelPlayClick(playerManager, channel),
            onToggleFav = ChannelFavoriteClick(channel, prefs)
        )
    }
}
