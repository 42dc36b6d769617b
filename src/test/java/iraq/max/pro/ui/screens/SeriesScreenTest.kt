/*
 * Loads series through SeriesViewModel into SeriesScreen and opens River Tales. It picks season 02
 * and the episode Return, then checks that the played URL and the saved progress carry that season
 * and episode.
 */
package iraq.max.pro.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import iraq.max.pro.ComposeHostActivity
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.standInApp
import iraq.max.pro.data.local.WatchProgressManager
import iraq.max.pro.ui.viewmodel.SeriesUiState
import iraq.max.pro.ui.viewmodel.SeriesViewModel
import iraq.max.pro.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SeriesScreenTest {
    @get:Rule(order = 0)
    val host = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private lateinit var app: IraqMaxProApplication

    @Before
    fun setUp() {
        app = standInApp()
    }

    /**
     * Waits up to 20 s until at least one node shows the given text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theSeasonChosenIsTheSeasonPlayedAndSaved() {
        val vm = SeriesViewModel(app.repository, app.preferencesManager)
        vm.ensureLoaded()
        compose.setContent { SeriesScreen(vm, app.preferencesManager, app.playerManager, "") }
        waitForText("River Tales")
        // Partial lists come from whichever source answers first; the merged one leads with source 1.
        waitFor("merged series") { (vm.uiState.value as? SeriesUiState.Success)?.seriesList?.singleOrNull()?.sourceCode == "1" }
        // After merging, one series remains: River Tales.
        assertEquals(listOf("River Tales"), vm.allSeries.value.map { it.name })
        compose.onAllNodesWithText("River Tales").onFirst().performClick()
        waitForText("Spring")
        // "02" picks the second season; onFirst since more than one node can show it.
        compose.onAllNodesWithText("02").onFirst().performClick()
        waitForText("Return")
        compose.onAllNodesWithText("Return").onFirst().performClick()

        val player = app.playerManager
        assertEquals("http://127.0.0.1:18765/series/demo/demo/7021.mp4", player.currentStreamUrl)
        // The test waits for both duration and position above zero, so the progress persisted next
        // holds real values.
        waitFor("episode playing") { player.duration.value > 0 && player.currentPosition.value > 0 }
        player.persistCurrentProgress()
        val saved = WatchProgressManager.getInstance(app).itemsFlow.value.first { it.type == "series" }
        // The saved id names season 2 and episode 7021, the episode played, not one from the first
        // season.
        assertEquals("series_1_701_s2_ep7021", saved.contentId)
        // Episode number 1 is stored although the episode's id is 7021.
        assertEquals(2 to 1, saved.seasonNum to saved.episodeNum)
    }
}
