package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState

import iraq.max.pro.data.model.SeasonInfo

internal class SeasonSelectAction(
    private val season: SeasonInfo,
    private val selectedSeasonNumber: MutableState<Int>
) : () -> Unit {
    /**
     * Writing the shared state selects this season for every reader of it.
     */
    override fun invoke() {
        selectedSeasonNumber.value = season.seasonNumber
    }
}
