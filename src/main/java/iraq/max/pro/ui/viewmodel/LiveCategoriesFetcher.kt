/*
 * Fetches the "live" categories from the view model's repository on every call.
 */
package iraq.max.pro.ui.viewmodel

import iraq.max.pro.data.model.PlaylistCategory

private class LiveCategoriesFetcher(
    private val viewModel: LiveTvViewModel,
) {
    suspend operator fun invoke(): List<PlaylistCategory> =
        viewModel.repository.getCategories("live")
}
