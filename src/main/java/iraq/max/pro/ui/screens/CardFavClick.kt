/*
 * Adapts toggleFav to a card callback that ignores its argument and always toggles the channel
 * captured at construction.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.StreamItem

internal class CardFavClick(
    private val channel: StreamItem,
    private val prefs: PreferencesManager,
) : (StreamItem) -> Unit {
    override fun invoke(it: StreamItem) {
        toggleFav(channel, prefs)
    }
}
