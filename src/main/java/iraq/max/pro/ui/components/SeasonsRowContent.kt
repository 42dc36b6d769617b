/*
 * Adds one chip to a lazy row for each key of seriesDetail.episodes and keeps the chosen season in
 * the shared selectedSeason state. Chips appear in the iteration order of that map's keys. Tapping
 * a chip writes its key into the state. Each chip reads selectedSeason.value during composition,
 * so colors and font weight follow the new selection when the row recomposes.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.SurfaceDark
import iraq.max.pro.ui.theme.TextPrimary
import iraq.max.pro.ui.theme.TextSecondary
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyListScope

internal class SeasonsRowContent(
	private val seriesDetail: SeriesDetail,
	private val selectedSeason: MutableState<String>,
) : (LazyListScope) -> Unit {
	override fun invoke(
		lazyListScope: LazyListScope,
	) {
		val seasons = seriesDetail.episodes.keys.toList()
		// Because key is null, rows are tracked by position only; if a different season lands in a
		// slot, remember(season) builds a new handler for it.
		lazyListScope.items(
			count = seasons.size,
			key = null,
			contentType = { null },
		) { index ->
			val season = seasons[index]
			// Selection is a plain string equality test, so if selectedSeason holds a value that
			// is not a key of the map, no chip is highlighted.
			val isSelected = selectedSeason.value == season
			// The click handler is remembered per season.
			val onSeasonClick = remember(season) { { selectedSeason.value = season } }
			Box(
				modifier = Modifier
					.clip(RoundedCornerShape(12.dp))
					.background(if (isSelected) PrimaryRed else SurfaceDark)
					.clickable(
						onClick = onSeasonClick,
					)
					.padding(horizontal = 12.dp, vertical = 6.dp),
				contentAlignment = Alignment.TopStart,
			) {
				Text(
					text = "الموسم $season",
					color = if (isSelected) TextPrimary else TextSecondary,
					fontSize = 12.sp,
					fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
				)
			}
		}
	}
}
