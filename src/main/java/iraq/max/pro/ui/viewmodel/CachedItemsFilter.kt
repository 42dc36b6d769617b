/*
 * Filters a held stream list against a search query each time it is invoked.
 */
package iraq.max.pro.ui.viewmodel

import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.util.SearchHelper

internal class CachedItemsFilter(
    private val query: String,
    private val items: List<StreamItem>,
) {
    /**
     * A blank or whitespace-only query returns the original list itself, without calling the
     * search helper.
     */
    suspend operator fun invoke(): List<StreamItem> = if (query.isBlank()) {
        items
    } else {
        SearchHelper.filterAndSortStreams(query, items)
    }
}
