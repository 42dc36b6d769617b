/*
 * Click callback that passes its stored season key to onSeasonSelect.
 */
package iraq.max.pro.ui.screens

internal class SeasonSelectAction(
    private val onSeasonSelect: (String) -> Unit,
    private val seasonKey: String
) : () -> Unit {
    override fun invoke() {
        onSeasonSelect(seasonKey)
    }
}
