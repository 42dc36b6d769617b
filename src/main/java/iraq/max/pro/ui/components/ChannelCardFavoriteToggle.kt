/*
 * Binds one StreamItem to a favorite-toggle callback so that invoke() needs no arguments.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

class ChannelCardFavoriteToggle(
    private val onFavoriteToggle: (StreamItem) -> Unit,
    private val item: StreamItem
) {
    operator fun invoke() {
        onFavoriteToggle(item)
    }
}
