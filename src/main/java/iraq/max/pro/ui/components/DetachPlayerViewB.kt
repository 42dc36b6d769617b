package iraq.max.pro.ui.components

import androidx.media3.ui.PlayerView
import kotlin.jvm.internal.Lambda

private object DetachPlayerViewB : Lambda<Unit>(1), (PlayerView) -> Unit {
    override fun invoke(v: PlayerView) {
        // Detaches the player from this view without touching the player's own state.
        v.player = null
    }
}
