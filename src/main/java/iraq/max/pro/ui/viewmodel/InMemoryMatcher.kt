/*
 * Selects the channels for one category from the view model's already loaded channel list, without
 * fetching anything.
 */
package iraq.max.pro.ui.viewmodel

import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.data.model.isChannelInCategory

private class InMemoryMatcher(
    private val catId: String,
    private val viewModel: LiveTvViewModel,
    private val matchingCat: PlaylistCategory?,
) {
    suspend operator fun invoke(): List<StreamItem> {
        // The id "all" or a blank id means no filtering, so a catId of "" returns every loaded
        // channel.
        return if (catId != "all" && catId.isNotBlank()) {
            viewModel._allChannels.value.filter { item ->
                isChannelInCategory(item, matchingCat, catId)
            }
        } else {
            viewModel._allChannels.value
        }
    }
}
