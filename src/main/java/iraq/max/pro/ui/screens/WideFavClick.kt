package iraq.max.pro.ui.screens

import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.StreamItem

/**
 * Long-press handler that flips favourite state for its bound channel.
 */
internal class WideFavClick(
    private val channel: StreamItem,
    private val prefs: PreferencesManager
) : (StreamItem) -> Unit {
    // The passed item is ignored; the captured channel is toggled.
    override fun invoke(item: StreamItem) {
        toggleFav(channel, prefs)
    }
}
