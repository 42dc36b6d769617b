/*
 * Checks that diagnostics report each of four sources as online or down. It also checks that
 * choosing source 3 makes a new LiveTvViewModel list only that source's channels, with URLs in the
 * resolve scheme.
 */
package iraq.max.pro.ui.viewmodel

import androidx.test.core.app.ApplicationProvider
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.StandIn
import iraq.max.pro.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    @Test
    fun oneSourceReloadsLiveWithItsChannelsAndDiagnosticsShowTheSourceThatIsDown() {
        StandIn.start()
        val app = ApplicationProvider.getApplicationContext<IraqMaxProApplication>()
        // runBlocking makes the code discovery finish before either view model is built.
        runBlocking { app.repository.discoverControlPanelCodes(true) }
        val settings = SettingsViewModel(app.repository, app.preferencesManager)

        settings.refreshDiagnostics()
        // Waits for loading to end and for exactly four statuses.
        waitFor("diagnostics") { !settings.isLoadingDiagnostics.value && settings.sourceStatuses.value.size == 4 }
        val online = settings.sourceStatuses.value.associate { it.code to it.isOnline }
        assertEquals(mapOf("1" to true, "2" to true, "3" to true, "4" to false), online)

        // The mode is set before LiveTvViewModel is created, so its first load already uses source
        // 3.
        settings.setSourceMode("3")
        val live = LiveTvViewModel(app.repository, app.preferencesManager)
        live.ensureLoaded()
        waitFor("categories") { live.categories.value.any { it.categoryName == "Sports" } }
        live.selectCategory(live.categories.value.first { it.categoryName == "Sports" }.categoryId)
        waitFor("portal channels") {
            val state = live.uiState.value
            // Requiring every channel to have source code 3 rules out channels from any other
            // source.
            state is LiveTvUiState.Success && state.channels.isNotEmpty() && state.channels.all { it.sourceCode == "3" }
        }
        val channels = (live.uiState.value as LiveTvUiState.Success).channels
        assertTrue(channels.first().streamUrl, channels.first().streamUrl.startsWith("stalker://resolve?type=ITV"))
    }
}
