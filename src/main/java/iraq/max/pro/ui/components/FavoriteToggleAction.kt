/*
 * A no-argument callback that passes its stored item to onFavoriteToggle when invoked.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

internal class FavoriteToggleAction(
    private val onFavoriteToggle: (StreamItem) -> Unit,
    private val item: StreamItem,
) : () -> Unit {
    override fun invoke() =
        onFavoriteToggle(item)
}
