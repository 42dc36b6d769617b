/*
 * Serves as the per-index item content of a lazy grid of matches, with the list, TV flag, view
 * model and playback callback fixed at construction.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.ui.viewmodel.MatchesViewModel

/** Renders the match card at the given index of the grid. */
internal class MatchGridItem(
    private val items: List<YallaMatch>,
    private val isTvMode: Boolean,
    private val viewModel: MatchesViewModel,
    private val onPlayStream: (String, String, List<String>) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // An index outside items throws, so the grid's item count must not exceed this list's
        // size.
        val match = items[i]
        // A fresh MatchClickAction binds this particular match, so a click reaches onMatchClicked
        // for it.
        MatchCard(
            match = match,
            isTvMode = isTvMode,
            onClick = MatchClickAction(viewModel, match, onPlayStream),
        )
    }
}
