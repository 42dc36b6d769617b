/*
 * Returns a season's seasonNumber typed as Any, for use as a selector function.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.SeasonInfo

internal object SeasonNumberSelector : (SeasonInfo) -> Any {
    override fun invoke(season: SeasonInfo): Any = season.seasonNumber
}
