/*
 * Renders the body of a selected match's server dialog: a header with both team names and a close
 * button, an optional tournament and channel line, then one of three states read from the passed
 * State holders. While resolving is true a spinner shows. Otherwise the error shows alone when no
 * servers exist, or the server list shows, with any error message above it. Closing calls
 * viewModel.dismissServerDialog, and each server button hands the match, that server and
 * onPlayStream to viewModel.playServer, so the view model decides what gets played. The isTvMode
 * flag only changes padding and font sizes.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.model.MatchServer
import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.ui.components.IconsaxIcons
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.SurfaceCardHover
import iraq.max.pro.ui.theme.TextMuted
import iraq.max.pro.ui.theme.TextSecondary
import iraq.max.pro.ui.viewmodel.MatchesViewModel

/**
 * Content of the selected match card: header with a close button, tournament/channel line,
 * and either the server-resolving progress, an error message, or the list of servers.
 */
@Composable
internal fun ColumnScope.MatchCardContent(
    isTvMode: Boolean,
    match: YallaMatch,
    viewModel: MatchesViewModel,
    isResolvingServers: State<Boolean>,
    serverErrorMessage: State<String?>,
    availableServers: State<List<MatchServer>>,
    onPlayStream: (String, String, List<String>) -> Unit
) {
    // Outer padding is 24dp in TV mode and 16dp otherwise; every section below sits inside it and
    // is centered unless it aligns itself to Start.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(if (isTvMode) 24.dp else 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all width left after the fixed 32dp close button, so long
            // team names are cut to one ellipsized line instead of pushing the button off the row.
            Text(
                text = "${match.team1Name} ⚔️ ${match.team2Name}",
                modifier = Modifier.weight(1.0f),
                color = Color.White,
                fontSize = if (isTvMode) 17.sp else 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // One remembered interaction source is passed to both focusable and IconButton, so the
            // single focused flag drives the background, border and icon tint together; remember
            // keeps the same source across recompositions so the focus state is not reset.
            val interactionSource = remember { MutableInteractionSource() }
            val isFocused by interactionSource.collectIsFocusedAsState()
            // When unfocused the border width is 0dp and its colour transparent, so the circle
            // only gains a 2dp outline while it holds focus.
            IconButton(
                onClick = { viewModel.dismissServerDialog() },
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(if (isFocused) SurfaceCardHover else Color.Transparent)
                    .border(
                        if (isFocused) 2.dp else 0.dp,
                        if (isFocused) PrimaryRed else Color.Transparent,
                        CircleShape
                    )
                    .focusable(interactionSource = interactionSource),
                interactionSource = interactionSource
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = if (isFocused) Color.White else TextSecondary
                )
            }
        }
        // The whole row, channel included, depends only on tournament; a match with a blank
        // tournament shows no channel even when one is set.
        if (match.tournament.isNotBlank()) {
            Row(
                modifier = Modifier
                    .align(Alignment.Start)
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = IconsaxIcons.soccer,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = AccentGold
                )
                Text(
                    text = match.tournament,
                    color = AccentGold,
                    fontSize = if (isTvMode) 13.sp else 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "•",
                    color = TextMuted,
                    fontSize = 11.sp
                )
                Icon(
                    imageVector = Icons.Default.Tv,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = PrimaryRed
                )
                // A blank channel is replaced by a fixed Arabic label, so the row never ends in an
                // empty text.
                Text(
                    text = match.channel.ifBlank { "غير محدد" },
                    color = TextSecondary,
                    fontSize = if (isTvMode) 13.sp else 11.sp
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The resolving flag is checked first, so the spinner hides any error or servers that are
        // already present until resolving turns false.
        if (isResolvingServers.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(34.dp),
                    color = PrimaryRed,
                    strokeWidth = 3.dp
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = "جاري فحص واستخراج خوادم البث المباشر...",
                    color = TextSecondary,
                    fontSize = if (isTvMode) 14.sp else 12.sp
                )
            }
        } else {
            // The error is shown alone only when the server list is empty; for example an error
            // with 0 servers gives just the 13sp message, while the same error with 2 servers
            // falls to the branch below.
            if (serverErrorMessage.value != null && availableServers.value.isEmpty()) {
                Text(
                    text = serverErrorMessage.value ?: "تعذر جلب السيرفرات حالياً",
                    color = Color(4293870660L),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(vertical = 16.dp)
                )
            } else {
                // This branch covers partial results: the error still exists but servers were
                // found, so a smaller 12sp message sits above the list rather than replacing it.
                if (serverErrorMessage.value != null) {
                    Text(
                        text = serverErrorMessage.value ?: "",
                        color = Color(4293870660L),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                    )
                }
                // This prompt and the list column are drawn even when there are no servers and no
                // error, which leaves the prompt above an empty column.
                Text(
                    text = "اختر السيرفر المناسب للمشاهدة بمشغل التطبيق:",
                    color = TextSecondary,
                    fontSize = if (isTvMode) 13.sp else 12.sp,
                    modifier = Modifier.align(Alignment.Start)
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Buttons stack 10dp apart in list order; each click lambda captures that
                // iteration's server, so pressing button 2 plays the second entry of
                // availableServers at the time it was drawn.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Servers are numbered starting at 1
                    availableServers.value.forEachIndexed { index, server ->
                        ServerButton(
                            server,
                            index + 1,
                            isTvMode,
                            { viewModel.playServer(match, server, onPlayStream) }
                        )
                    }
                }
            }
        }
    }
}
