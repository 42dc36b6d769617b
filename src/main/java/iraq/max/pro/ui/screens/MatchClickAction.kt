/*
 * Binds a match and a playback callback to the view model, so that invoking it calls
 * onMatchClicked with true.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.ui.viewmodel.MatchesViewModel

internal class MatchClickAction(
    private val viewModel: MatchesViewModel,
    private val match: YallaMatch,
    private val onPlayStream: (String, String, List<String>) -> Unit,
) : () -> Unit {
    override fun invoke() = viewModel.onMatchClicked(match, true, onPlayStream)
}
