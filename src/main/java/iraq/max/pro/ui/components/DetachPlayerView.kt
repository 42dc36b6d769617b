/*
 * Unbinds a PlayerView from its player by clearing the view's player reference.
 */
package iraq.max.pro.ui.components

import androidx.media3.ui.PlayerView

internal object DetachPlayerView : (PlayerView) -> Unit {
    override fun invoke(v: PlayerView) {
        v.player = null
    }
}
