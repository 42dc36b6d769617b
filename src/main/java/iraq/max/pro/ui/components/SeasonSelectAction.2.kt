package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState

/**
 * Holds one season key; invoking it makes that season the selected one.
 */
internal class SeasonSelectAction(
    private val seasonKey: String,
    private val selectedSeason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedSeason.value = seasonKey
    }
}
