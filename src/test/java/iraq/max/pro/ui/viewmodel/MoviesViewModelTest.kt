/*
 * Checks MoviesViewModel against the app's repository and preferences. It covers the loaded
 * categories, movies narrowed by category, the merged stream URL, details filled in by a separate
 * info request, and a search typed before any category has loaded.
 */
package iraq.max.pro.ui.viewmodel

import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.standInApp
import iraq.max.pro.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoviesViewModelTest {
    private lateinit var app: IraqMaxProApplication

    @Before
    fun setUp() {
        app = standInApp()
    }

    /**
     * An empty list whenever the state is not Success, so conditions on it stay false while
     * loading.
     */
    private fun movies(vm: MoviesViewModel) = (vm.uiState.value as? MoviesUiState.Success)?.movies.orEmpty()

    @Test
    fun vodCategoriesPostersDetailsAndTheMovieUrl() {
        val vm = MoviesViewModel(app.repository, app.preferencesManager)
        vm.ensureLoaded()
        waitFor("vod categories") { vm.categories.value.map { it.categoryName }.containsAll(listOf("Action", "Drama")) }
        // The id is looked up by category name, since the test does not know the ids.
        vm.selectCategory(vm.categories.value.first { it.categoryName == "Action" }.categoryId)
        waitFor("action only") { movies(vm).map { it.name } == listOf("Desert Road") }

        vm.selectCategory(vm.categories.value.first { it.categoryName == "Drama" }.categoryId)
        waitFor("drama only") { movies(vm).map { it.name } == listOf("Night River") }

        // Partial lists come from whichever source answers first; the merged one leads with source 1.
        waitFor("merged movie") { movies(vm).singleOrNull()?.streamUrl == "http://127.0.0.1:18765/movie/demo/demo/502.mp4" }
        val movie = movies(vm).single()
        vm.showMovieDetails(movie)
        // The plot appears only after showMovieDetails, since it is not part of the list entries.
        waitFor("details from get_vod_info") { vm.selectedMovieForDetails.value?.plot == "Two brothers on a river boat." }
        assertEquals("Hana Karim", vm.selectedMovieForDetails.value?.director)
    }

    @Test
    fun aSearchTypedBeforeTheCategoriesArriveStillLoadsThem() {
        val vm = MoviesViewModel(app.repository, app.preferencesManager)
        vm.ensureLoaded()
        vm.setSearchQuery("desert")
        // The debounce ends at once, before the categories can have arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Both conditions must hold together, so the search has to take effect once the categories
        // arrive.
        waitFor("categories and the match") { vm.categories.value.isNotEmpty() && movies(vm).map { it.name } == listOf("Desert Road") }
    }
}
