/*
 * Adds one lazy-list item per season key of the series' episodes map, each drawn as a clickable
 * rounded chip. A chip is selected when its key equals selectedSeasonKey. Clicking only reports
 * the key through onSeasonSelect, so the caller holds the selection and must pass the new key back
 * in.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.ui.theme.borderSubtle
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.surfaceCard

// Row of season chips; the selected season is highlighted.
@OptIn(ExperimentalMaterial3Api::class)
fun LazyListScope.SeasonTabs(
    seriesDetail: SeriesDetail,
    selectedSeasonKey: String,
    onSeasonSelect: (String) -> Unit,
) {
    // Chips follow the map's key iteration order, and an empty map adds no items.
    val seasons = seriesDetail.episodes.keys.toList()
    items(seasons) { season ->
        val sel = selectedSeasonKey == season
        // Selection changes only the fill and border, both to primaryRed.
        Surface(
            onClick = { onSeasonSelect(season) },
            shape = RoundedCornerShape(12.dp),
            color = if (sel) primaryRed else surfaceCard,
            border = BorderStroke(1.dp, if (sel) primaryRed else borderSubtle),
        ) {
            // The label is the raw season key, white in both states.
            Text(
                season,
                Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
