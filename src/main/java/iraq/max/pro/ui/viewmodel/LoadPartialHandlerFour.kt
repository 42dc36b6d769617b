/*
 * Handles partial stream batches by publishing each non-empty one as a success state and merging
 * it into the loaded channels.
 */
package iraq.max.pro.ui.viewmodel

import iraq.max.pro.data.model.StreamItem

private class LoadPartialHandlerFour(
    private val viewModel: LiveTvViewModel,
) : (List<StreamItem>) -> Unit {
    override fun invoke(partial: List<StreamItem>) {
        if (partial.isNotEmpty()) {
            // The UI shows only this batch, while the merge adds it to the accumulated channels.
            viewModel._uiState.value = LiveTvUiState.Success(partial)
            viewModel.mergeChannels(partial)
        }
    }
}
