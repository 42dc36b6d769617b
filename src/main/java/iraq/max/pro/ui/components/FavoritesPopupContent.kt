/*
 * Fills a lazy list with one row per favorite, and the class is itself a function over
 * LazyListScope, so it can be passed wherever list content is expected. Each row's play action
 * branches on the favorite's type string: live entries start playback directly, while series and
 * vod entries go to navigation callbacks. All three branches then close the popup.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyListScope

import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.FavoriteItem
import iraq.max.pro.player.ExoPlayerManager

/**
 * LazyListScope builder for the favorites popup list.
 */
internal class FavoritesPopupContent(
    private val filteredList: List<FavoriteItem>,
    private val isTvMode: Boolean,
    private val playerManager: ExoPlayerManager,
    private val onDismiss: () -> Unit,
    private val onNavigateToMovie: (FavoriteItem) -> Unit,
    private val onNavigateToSeries: (FavoriteItem) -> Unit,
    private val prefs: PreferencesManager
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Favorite ids must be unique here, since lazy lists reject repeated keys. The key also
        // keeps row state tied to the same favorite when entries are removed.
        scope.items(
            count = filteredList.size,
            key = { filteredList[it].id },
            contentType = { null }
        ) { index ->
        val fav = filteredList[index]
        // A type other than live, series or vod matches no branch, so tapping that row does
        // nothing.
        FavoritePopupItemRow(
            item = fav,
            isTvMode = isTvMode,
            onPlay = {
                when (fav.type) {
                    "live" -> {
                        // Hands the player the main URL, the backup and the alternates together.
                        playerManager.play(
                            fav.name,
                            fav.streamUrl,
                            fav.backupUrl,
                            fav.alternateStreams,
                            "live",
                            contentId = fav.id,
                            posterUrl = fav.iconUrl,
                        )
                        // Runs after play is called, so the popup closes only once playback has
                        // been requested.
                        onDismiss()
                    }
                    "series" -> { onNavigateToSeries(fav); onDismiss() }
                    "vod"    -> { onNavigateToMovie(fav);  onDismiss() }
                }
            },
            onRemove = {
                prefs.removeFavorite(fav.id)
            }
        )
        }
    }
}
