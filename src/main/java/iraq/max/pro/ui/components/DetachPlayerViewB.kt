/*
 * Clears a PlayerView's player reference; private, so usable only within this file.
 */
package iraq.max.pro.ui.components

import androidx.media3.ui.PlayerView

private object DetachPlayerViewB : (PlayerView) -> Unit {
    override fun invoke(v: PlayerView) {
        v.player = null
    }
}
