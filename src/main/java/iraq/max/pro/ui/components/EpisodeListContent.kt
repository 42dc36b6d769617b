/*
 * Builds the rows of a lazy episode list: an instance is passed where a LazyListScope lambda is
 * expected, and invoking it adds one clickable card for each entry of currentEpisodes. Tapping a
 * card calls onPlayEpisode with that episode and then onDismiss, in that order. EpisodeCardContent
 * draws the card body using the shared context, the stream item and the selected-season state.
 */
package iraq.max.pro.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import iraq.max.pro.data.model.EpisodeItem
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.theme.SurfaceDark
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyListScope

internal class EpisodeListContent(
	private val currentEpisodes: List<EpisodeItem>,
	private val onPlayEpisode: (EpisodeItem) -> Unit,
	private val onDismiss: () -> Unit,
	private val context: Context,
	private val streamItem: StreamItem,
	private val selectedSeason: MutableState<String>,
) : (LazyListScope) -> Unit {
	/**
	 * Compose rejects duplicate lazy item keys, so the index is added to the episode id.
	 */
	override fun invoke(
		lazyListScope: LazyListScope,
	) {
		// Each episode row is keyed by the episode id and its index, so repeated ids stay apart.
		lazyListScope.items(
			count = currentEpisodes.size,
			key = { index -> "${currentEpisodes[index].id}_$index" },
			contentType = { null },
		) { index ->
			val episode = currentEpisodes[index]
			// Clip is applied before clickable, so the click ripple stays inside the rounded
			// corners.
			Card(
				modifier = Modifier
					.fillMaxWidth()
					.clip(RoundedCornerShape(10.dp))
					.clickable(
						onClick = {
							onPlayEpisode(episode)
							onDismiss()
						},
					),
				colors = CardDefaults.cardColors(containerColor = SurfaceDark),
			) {
				// The MutableState itself is passed rather than its value, so EpisodeCardContent
				// reads the current season on its own.
				EpisodeCardContent(
					episode = episode,
					context = context,
					streamItem = streamItem,
					selectedSeason = selectedSeason,
				)
			}
		}
	}
}
