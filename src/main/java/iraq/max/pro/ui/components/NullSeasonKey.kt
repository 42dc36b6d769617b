/*
 * Supplies a season key function that always returns null for every season.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.SeasonInfo

private object NullSeasonKey : (SeasonInfo) -> Nothing? {
    override fun invoke(season: SeasonInfo): Nothing? = null
}
