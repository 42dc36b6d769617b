/*
 * Builds keys such as "sr_7_0" for series id 7 at index 0, separate from the "mv_" movie keys.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

internal object SeriesKey : (Int, StreamItem) -> String {
    override fun invoke(index: Int, series: StreamItem): String = "sr_${series.id}_$index"
}
