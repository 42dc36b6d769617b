/*
 * Checks search across channels, movies and series. SearchHelper ranks the exact name first and
 * matches an English query to an Arabic title. UnifiedSearchView opens a movie on click, makes a
 * channel a favourite through its heart, and lists only the matched favourites in its favourites
 * tab.
 */
package iraq.max.pro.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import iraq.max.pro.ComposeHostActivity
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.standInApp
import iraq.max.pro.util.SearchHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class UnifiedSearchViewTest {
    @get:Rule(order = 0)
    val host = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private lateinit var app: IraqMaxProApplication

    @Before
    fun setUp() {
        app = standInApp()
    }

    @Test
    fun searchFindsTheTitleRanksExactFirstOpensAMovieAndMarksAChannel() {
        // Each list is the repository's "all" category for its type, the same data the view is
        // given below.
        val channels = runBlocking { app.repository.getStreams("live", "all") }
        val movies = runBlocking { app.repository.getStreams("vod", "all") }
        val series = runBlocking { app.repository.getStreams("series", "all") }

        // For "zion kids" the exact name comes first, while the partial match Zion Sport 1 is
        // still kept.
        val ranked = SearchHelper.filterAndSortStreams("zion kids", channels).map { it.name }
        assertEquals("Zion Kids", ranked.first())
        assertTrue(ranked.contains("Zion Sport 1"))
        // Over all three lists together, only the movie matches "desert".
        assertEquals(listOf("Desert Road"), SearchHelper.filterAndSortStreams("desert", channels + movies + series).map { it.name })
        // A two-word English name finds the title written in Arabic alone.
        val arabicTitle = StreamItem(id = "ad", rawId = "ad", name = "أبو ظبي الرياضية", categoryId = "1", streamType = "live")
        assertEquals(listOf(arabicTitle), SearchHelper.filterAndSortStreams("Abu Dhabi", channels + arabicTitle))

        var opened: String? = null
        var query = "desert"
        // query is a plain var, not Compose state, so onQueryChange updates it without recomposing
        // and the view keeps searching "desert".
        compose.setContent {
            UnifiedSearchView(query, { query = it }, channels, movies, series, emptySet(), app.preferencesManager, app.playerManager,
                onMovieClick = { opened = it.name }, onSeriesClick = {}, onClose = {})
        }
        // onFirst, because the title can appear in more than one node.
        compose.onAllNodesWithText("Desert Road").onFirst().performClick()
        assertEquals("Desert Road", opened)
    }

    @Test
    fun aChannelsHeartMakesItAFavourite() {
        val channels = runBlocking { app.repository.getStreams("live", "all") }
        compose.setContent {
            UnifiedSearchView("world", {}, channels, emptyList(), emptyList(), emptySet(), app.preferencesManager, app.playerManager,
                onMovieClick = {}, onSeriesClick = {}, onClose = {})
        }
        // Clicks the first heart among the results for "world"; afterwards World News alone is a
        // favourite.
        compose.onAllNodesWithContentDescription("المفضلة").onFirst().performClick()
        assertEquals(listOf("World News"), app.preferencesManager.favoritesFlow.value.map { it.name })
    }

    @Test
    fun theFavouritesTabListsTheMatchedFavourites() {
        val channels = runBlocking { app.repository.getStreams("live", "all") }
        val favourite = channels.first { it.name == "Sport Two" }
        compose.setContent {
            // Passing favourite.id marks Sport Two as a favourite, and both Sport channels match
            // "sport".
            UnifiedSearchView("sport", {}, channels, emptyList(), emptyList(), setOf(favourite.id), app.preferencesManager, app.playerManager,
                onMovieClick = {}, onSeriesClick = {}, onClose = {})
        }
        // The tab row scrolls, so it is found by its "جميع النتائج" tab and scrolled until the
        // "المفضلة" tab is composed, then that tab is clicked.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("جميع النتائج"))).performScrollToNode(hasText("المفضلة"))
        compose.onNodeWithText("المفضلة").performClick()
        // Only the favourite Sport Two shows, not Sport One HD, although both match the query.
        compose.onAllNodesWithText("Sport Two").assertCountEquals(1)
        compose.onAllNodesWithText("Sport One HD").assertCountEquals(0)
    }
}
