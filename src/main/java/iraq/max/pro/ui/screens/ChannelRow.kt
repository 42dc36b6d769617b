package iraq.max.pro.ui.screens

import androidx.compose.runtime.Composable
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.ui.components.ChannelCard

/** A channel of the Live route: tapping plays it, the heart toggles it as a favourite. */
@Composable
fun ChannelRow(channel: StreamItem, favoriteIds: Set<String>, playerManager: ExoPlayerManager, prefs: PreferencesManager) {
    ChannelCard(
        channel = channel,
        isFav = channel.id in favoriteIds,
        onPlay = CardPlayClick(channel, playerManager),
        onToggleFav = CardFavClick(channel, prefs)
    )
}
