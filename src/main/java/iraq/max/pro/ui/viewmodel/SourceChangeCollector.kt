/*
 * Watches source mode and code-list pairs and resets the view model's loaded channel state when
 * the source differs from the one last loaded.
 */
package iraq.max.pro.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SourceChangeCollector<T>(
    private val viewModel: LiveTvViewModel,
) : FlowCollector<Pair<String, List<String>>> {

    override suspend fun emit(pair: Pair<String, List<String>>) {
        val (newMode, newCodes) = pair

        if (!viewModel.hasLoadedOnce) {
            // Nothing has been loaded yet, so there is nothing to clear.
            return
        }

        // The list comparison checks content and order, so the same codes in a different order
        // count as a change.
        val sourceChanged = viewModel.loadedSourceMode != newMode || viewModel.loadedSourceCodes != newCodes

        // The category selection is cleared and a reload is flagged, and both jobs are cancelled
        // before the pool and channel list are emptied.
        if (sourceChanged) {
            viewModel._selectedCategoryId.value = ""
            viewModel.needsSourceReload = true
            viewModel.allChannelsJob?.cancel()
            synchronized(viewModel.mergeLock) { viewModel.mergeJob?.cancel() }
            viewModel.channelsPool.clear()
            viewModel._allChannels.value = emptyList()
        }
    }
}
