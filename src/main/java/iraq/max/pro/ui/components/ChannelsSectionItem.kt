/*
 * Draws the channels header in a lazy list with the matched-channel count; a click sets the shared
 * selected tab to CHANNELS.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import iraq.max.pro.data.model.StreamItem

internal class ChannelsSectionItem(
    private val matchedChannels: List<StreamItem>,
    private val selectedTab: MutableState<SearchTab>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember keeps one click lambda across recompositions, giving the header a stable
        // callback.
        SearchSectionHeader(
            "القنوات والبث المباشر",
            matchedChannels.size,
            remember { { selectedTab.value = SearchTab.CHANNELS } },
        )
    }
}
