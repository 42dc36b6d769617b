package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import iraq.max.pro.data.model.SeasonInfo

/**
 * Holds one season; invoking it makes that season the selected one, by its number or by its key.
 */
internal class SeasonSelectAction private constructor(private val select: () -> Unit) : () -> Unit {
    constructor(season: SeasonInfo, selectedSeasonNumber: MutableState<Int>) :
        this({ selectedSeasonNumber.value = season.seasonNumber })

    constructor(seasonKey: String, selectedSeason: MutableState<String>) :
        this({ selectedSeason.value = seasonKey })

    /**
     * Writing the shared state selects this season for every reader of it.
     */
    override fun invoke() {
        select()
    }
}
