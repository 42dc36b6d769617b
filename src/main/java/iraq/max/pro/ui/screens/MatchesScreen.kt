/*
 * Shows one day's matches, with date and status chips, loading, error, empty and success states,
 * and a server picker dialog. The chips call setDateType and setFilter on MatchesViewModel, and
 * refresh reloads the data. A non-null resolvingMatch opens the dialog, whose body is built by
 * MatchCardContent from the server state. MatchCard, Team and ServerButton are stateless and draw
 * only what they are given.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import iraq.max.pro.data.model.MatchServer
import iraq.max.pro.data.model.MatchesUiState
import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.ui.components.EmptyView
import iraq.max.pro.ui.components.ErrorRetryView
import iraq.max.pro.ui.components.LoadingView
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.BgDark
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.SurfaceCard
import iraq.max.pro.ui.theme.SurfaceCardHover
import iraq.max.pro.ui.theme.TextPrimary
import iraq.max.pro.ui.theme.TextSecondary
import iraq.max.pro.ui.viewmodel.MatchesViewModel

/**
 * Each pair is a date key passed to setDateType and its chip label. A chip is selected when its
 * key equals selectedDate.
 */
private val MATCH_DATES = listOf("yesterday" to "أمس", "today" to "اليوم", "tomorrow" to "غداً")
/**
 * Each pair is a status filter key passed to setFilter and its chip label. A chip is selected when
 * its key equals selectedFilter.
 */
private val MATCH_FILTERS = listOf("all" to "الكل", "live" to "مباشر", "finished" to "انتهت", "upcoming" to "قادمة")

/** The matches of a day with their filters; a tapped match resolves its servers and plays. */
@Composable
fun MatchesScreen(viewModel: MatchesViewModel, onPlayStream: (String, String, List<String>) -> Unit, isTvMode: Boolean) {
    // The first four flows are read as values here. The last three are kept as State objects and
    // handed unread to MatchCardContent, so their values are read inside the dialog content rather
    // than in this function.
    val uiState by viewModel.matchesUiState.collectAsState()
    val date by viewModel.selectedDate.collectAsState()
    val filter by viewModel.selectedFilter.collectAsState()
    val resolving by viewModel.resolvingMatch.collectAsState()
    val isResolvingServers = viewModel.isResolvingServers.collectAsState()
    val serverError = viewModel.serverErrorMessage.collectAsState()
    val servers = viewModel.availableServers.collectAsState()

    Column(Modifier.fillMaxSize().background(BgDark)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            MATCH_DATES.forEach { (key, label) -> FilterChip(selected = date == key, onClick = { viewModel.setDateType(key) }, label = { Text(label) }) }
            TextButton(onClick = { viewModel.refresh() }) { Text("تحديث", color = AccentGold) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MATCH_FILTERS.forEach { (key, label) -> FilterChip(selected = filter == key, onClick = { viewModel.setFilter(key) }, label = { Text(label) }) }
        }
        // uiState is a delegated property, which Kotlin cannot smart-cast. Copying it into state
        // lets each branch use the subtype's message or matches.
        when (val state = uiState) {
            is MatchesUiState.Loading -> LoadingView("جارٍ تحميل المباريات…")
            is MatchesUiState.Error -> ErrorRetryView(state.message, onRetry = { viewModel.refresh() })
            is MatchesUiState.Success -> if (state.matches.isEmpty()) {
                EmptyView("لا توجد مباريات")
            } else {
                // One MatchGridItem holds the whole list, and each cell draws the match at its
                // index in it.
                val gridItem = MatchGridItem(state.matches, isTvMode, viewModel, onPlayStream)
                // TV mode uses two fixed columns; otherwise there is one column.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (isTvMode) 2 else 1),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The cell ignores the passed match and draws by index through gridItem.
                    // gridItem must therefore be built from this same state.matches, or the
                    // indexes will point at the wrong match.
                    itemsIndexed(state.matches, key = MatchKey) { index, _ -> gridItem(this, index) }
                }
            }
        }
    }

    // resolving is also delegated, so it is copied into a local value for the null check. The
    // dialog sits outside the Column and overlays the whole screen.
    val match = resolving
    if (match != null) {
        // Dismissing the dialog, by back or by a tap outside it, calls DismissServerDialogAction
        // with the view model.
        Dialog(onDismissRequest = DismissServerDialogAction(viewModel)) {
            Card(colors = CardDefaults.cardColors(containerColor = SurfaceCard)) {
                MatchCardContent(isTvMode, match, viewModel, isResolvingServers, serverError, servers, onPlayStream)
            }
        }
    }
}

@Composable
fun MatchCard(match: YallaMatch, isTvMode: Boolean, onClick: () -> Unit) {
    // clip comes before background so both take the rounded corners. clickable comes before
    // padding so the padded area is part of the tap target.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(SurfaceCard).clickable(onClick = onClick).padding(if (isTvMode) 16.dp else 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The tournament line is drawn only when the tournament is not blank.
        if (match.tournament.isNotBlank()) Text(match.tournament, color = AccentGold, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Both teams take weight(1f), so they split the leftover width equally around the
            // centre column, which is sized to its content.
            Team(match.team1Name, match.team1Logo, Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A blank score shows "VS" instead.
                Text(match.score.ifBlank { "VS" }, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // The status pill is PrimaryRed when the match is live and SurfaceCardHover
                // otherwise.
                Text(
                    match.status, color = TextPrimary, fontSize = 11.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(if (match.isLive) PrimaryRed else SurfaceCardHover).padding(horizontal = 8.dp, vertical = 2.dp)
                )
                Text(match.time, color = TextSecondary, fontSize = 11.sp)
            }
            Team(match.team2Name, match.team2Logo, Modifier.weight(1f))
        }
        // The line appears only when the channel is not blank. The commentator is appended without
        // a check, so a blank commentator leaves "Channel • ".
        if (match.channel.isNotBlank()) Text("${match.channel} • ${match.commentator}", color = TextSecondary, fontSize = 11.sp)
    }
}

@Composable
private fun Team(name: String, logo: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // A blank logo becomes a null model, so no request is made for an empty string.
        AsyncImage(model = logo.ifBlank { null }, contentDescription = null, modifier = Modifier.size(40.dp))
        Text(name, color = TextPrimary, fontSize = 13.sp, textAlign = TextAlign.Center, maxLines = 2)
    }
}

@Composable
fun ServerButton(server: MatchServer, number: Int, isTvMode: Boolean, onClick: () -> Unit) {
    // The number shown is whatever the caller passes. The whole padded row is the tap target.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceCardHover).clickable(onClick = onClick).padding(if (isTvMode) 14.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$number", color = AccentGold, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 10.dp))
        Text(server.name, color = TextPrimary)
    }
}
