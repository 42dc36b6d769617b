/*
 * Checks live TV over several sources. LiveTvViewModel lists categories from each source, and a
 * chosen category shows only its channels, merged with source 1 first. The repository keeps each
 * working source's category id in allIds and leaves out source 4, whose channel URLs on other
 * sources become alternates.
 */
package iraq.max.pro.ui.viewmodel

import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.standInApp
import iraq.max.pro.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTvViewModelTest {
    private lateinit var app: IraqMaxProApplication

    @Before
    fun setUp() {
        app = standInApp()
    }

    /**
     * Channel names when the state is Success, and an empty list in any other state.
     */
    private fun channels(vm: LiveTvViewModel) = (vm.uiState.value as? LiveTvUiState.Success)?.channels.orEmpty().map { it.name }

    @Test
    fun categoriesFromEverySourceAndAChosenCategoryShowsOnlyItsChannels() {
        val vm = LiveTvViewModel(app.repository, app.preferencesManager)
        vm.ensureLoaded()
        // containsAll is used because more categories may appear, and they may arrive in any
        // order.
        waitFor("categories") { vm.categories.value.map { it.categoryName }.containsAll(listOf("Zion Sports", "Live matches", "Sports", "News")) }

        val sports = vm.categories.value.first { it.categoryName == "Sports" }
        vm.selectCategory(sports.categoryId)
        // Partial lists come from whichever source answers first; the merged one leads with source 1.
        waitFor("sports channels") {
            channels(vm) == listOf("Sport One HD", "Sport Two") &&
                (vm.uiState.value as LiveTvUiState.Success).channels.first().sourceCode == "1"
        }

        val channel = (vm.uiState.value as LiveTvUiState.Success).channels.first()
        // Playing the first merged channel uses source 1's URL for it.
        app.playerManager.playChannel(channel)
        assertEquals("http://127.0.0.1:18765/live/demo/demo/101", app.playerManager.currentStreamUrl)
    }

    @Test
    fun mergedCategoryKeepsEachWorkingSourcesIdAndSkipsTheSourceThatIsDown() {
        val categories = runBlocking { app.repository.getCategories("live") }
        val sports = categories.first { it.categoryName == "Sports" }
        // Sources 1, 2 and 3 each hold Sports under their own category id, "1" in every case.
        assertEquals(mapOf("1" to "1", "2" to "1", "3" to "1"), sports.allIds)
        // No merged category names source 4, the source that does not answer.
        assertTrue(categories.none { "4" in it.allIds })
        val streams = runBlocking { app.repository.getStreams("live", sports.categoryId) }
        assertEquals(listOf("Sport One HD", "Sport Two"), streams.map { it.name })
        // The same channel's URL from another source is kept among its alternate streams.
        assertTrue(streams.first().alternateStreams.any { it.contains("/live/extra/extra/101") })
    }
}
