/*
 * Reorders a category list by handing it, together with the current full channel list, to
 * SportsContentOrder.prioritizeCategories.
 */
package iraq.max.pro.ui.viewmodel

import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SportsContentOrder
import iraq.max.pro.data.model.StreamItem

internal class CategoryPrioritizer(
    private val prioritized: List<PlaylistCategory>,
    private val currentTotalChannels: List<StreamItem>,
) {
    suspend operator fun invoke(): List<PlaylistCategory> =
        SportsContentOrder.prioritizeCategories(prioritized, currentTotalChannels)
}
