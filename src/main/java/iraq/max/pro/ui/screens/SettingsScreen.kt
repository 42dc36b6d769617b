/*
 * Lets the user pick the source mode, player theme, channel view and device mode, enter and sync
 * the DramaLive code, and run source diagnostics. Every value is collected from a
 * SettingsViewModel StateFlow and written back through its setters. The four pickers share
 * Choices. The source-mode options are "merged" followed by the codes in configuredSourceCodes,
 * which discoverControlPanelCodes is asked to fill once when the screen appears.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.model.getSourceDisplayName
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.BgDark
import iraq.max.pro.ui.theme.ErrorRed
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.SuccessGreen
import iraq.max.pro.ui.theme.SurfaceCard
import iraq.max.pro.ui.theme.TextPrimary
import iraq.max.pro.ui.theme.TextSecondary
import iraq.max.pro.ui.viewmodel.SettingsViewModel

/**
 * Draws a title and a row of chips. A chip is selected when its key matches the stored value
 * ignoring case, so a stored "Merged" still selects "merged". onSelect receives the key, not the
 * label.
 */
@Composable
private fun Choices(title: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Text(title, color = AccentGold, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
    // Chips that run past the screen width scroll sideways instead of being squeezed.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (key, label) ->
            FilterChip(selected = selected.equals(key, ignoreCase = true), onClick = { onSelect(key) }, label = { Text(label) })
        }
    }
}

/** Source mode, player theme, channel view, device mode, the DramaLive code and the source diagnostics. */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, onOpenTelegram: () -> Unit) {
    val sourceMode by viewModel.sourceMode.collectAsState()
    val codes by viewModel.configuredSourceCodes.collectAsState()
    val playerTheme by viewModel.playerTheme.collectAsState()
    val viewMode by viewModel.channelViewMode.collectAsState()
    val deviceMode by viewModel.deviceMode.collectAsState()
    val dramaLiveCode by viewModel.dramaLiveCode.collectAsState()
    val statuses by viewModel.sourceStatuses.collectAsState()
    val loading by viewModel.isLoadingDiagnostics.collectAsState()
    val stage by viewModel.diagnosticsStage.collectAsState()
    // Keyed on dramaLiveCode, the field resets to the stored code whenever that value changes,
    // which discards any unsaved typing. Otherwise, edits stay local until the save button is
    // pressed.
    var codeInput by remember(dramaLiveCode) { mutableStateOf(dramaLiveCode) }

    // With the constant key Unit, this runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.discoverControlPanelCodes() }

    Column(Modifier.fillMaxSize().background(BgDark).verticalScroll(rememberScrollState()).padding(16.dp)) {
        // "merged" is always the first option. Each configured code is shown under
        // getSourceDisplayName.
        Choices("وضع المصادر", listOf("merged" to getSourceDisplayName("merged")) + codes.map { it to getSourceDisplayName(it) }, sourceMode, viewModel::setSourceMode)
        Choices("مظهر المشغل", listOf("classic" to "كلاسيكي", "modern" to "عصري"), playerTheme, viewModel::setPlayerTheme)
        Choices("طريقة عرض القنوات", listOf("list" to "قائمة", "grid" to "شبكة", "compact" to "مضغوط", "wide" to "عريض"), viewMode, viewModel::setChannelViewMode)
        Choices("نوع الجهاز", listOf("phone" to "جوال", "tv" to "تلفاز"), deviceMode, viewModel::setDeviceMode)

        Text("رمز البث الخاص", color = AccentGold, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = codeInput, onValueChange = { codeInput = it }, singleLine = true, modifier = Modifier.weight(1f))
            // The code is saved exactly as typed, with no trimming or empty check here, and then
            // syncDramaLive is called.
            Button(onClick = { viewModel.setDramaLiveCode(codeInput); viewModel.syncDramaLive() }, colors = ButtonDefaults.buttonColors(containerColor = PrimaryRed)) {
                Text("حفظ ومزامنة", color = TextPrimary)
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            ComposableSingletonsSettingsScreen.sourcesIcon()
            Text(" فحص المصادر", color = AccentGold, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The button is disabled while diagnostics are loading, so this screen cannot start a
            // second refresh during one.
            Button(onClick = { viewModel.refreshDiagnostics() }, enabled = !loading, colors = ButtonDefaults.buttonColors(containerColor = PrimaryRed)) {
                Text("فحص", color = TextPrimary)
            }
        }
        // The stage text is shown only while diagnostics are loading.
        if (loading) Text(stage, color = TextSecondary, fontSize = 12.sp)
        statuses.forEach { status ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp)).background(SurfaceCard).padding(10.dp)) {
                Text(status.displayName, color = TextPrimary, modifier = Modifier.weight(1f))
                // An online source shows its latency when it is known: latencyMs 120 adds " (120
                // ms)", and null adds nothing. An offline source shows its errorMessage, or the
                // fallback text when that is null.
                Text(
                    if (status.isOnline) "يعمل${status.latencyMs?.let { " ($it ms)" }.orEmpty()}" else status.errorMessage ?: "لا يعمل",
                    color = if (status.isOnline) SuccessGreen else ErrorRed, fontSize = 12.sp
                )
            }
        }

        // Opening the channel is left to the caller's onOpenTelegram.
        Button(onClick = onOpenTelegram, modifier = Modifier.fillMaxWidth().padding(top = 18.dp), colors = ButtonDefaults.buttonColors(containerColor = SurfaceCard)) {
            Text("قناة التلغرام", color = TextPrimary)
        }
    }
}
