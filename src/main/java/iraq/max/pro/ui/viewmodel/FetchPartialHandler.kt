/*
 * Callback for partial stream batches that shows each non-empty batch as a success state and
 * merges it into the view model's channels.
 */
package iraq.max.pro.ui.viewmodel

import iraq.max.pro.data.model.StreamItem

private class FetchPartialHandler(
    private val viewModel: LiveTvViewModel,
) : (List<StreamItem>) -> Unit {
    override fun invoke(partial: List<StreamItem>) {
        if (partial.isNotEmpty()) {
            // The state is set to this batch alone before merging, and empty batches never replace
            // it.
            viewModel._uiState.value = LiveTvUiState.Success(partial)
            viewModel.mergeChannels(partial)
        }
    }
}
