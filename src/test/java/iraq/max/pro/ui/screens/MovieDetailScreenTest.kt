/*
 * Checks that MovieDetailScreen offers to resume a movie with saved progress. Clicking that offer
 * passes the movie and the saved position to onResumeMovie.
 */
package iraq.max.pro.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import iraq.max.pro.ComposeHostActivity
import iraq.max.pro.data.local.WatchProgressItem
import iraq.max.pro.data.local.WatchProgressManager
import iraq.max.pro.data.model.StreamItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MovieDetailScreenTest {
    @get:Rule(order = 0)
    val host = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun aMovieStoppedPartWayResumesAtTheSavedPosition() {
        // The item's id is 1_501 while the progress entry below is saved as movie_1_501 with the
        // same play URL.
        val movie = StreamItem(id = "1_501", rawId = "501", name = "Desert Road", categoryId = "10", streamType = "vod",
            streamUrl = "http://127.0.0.1:18765/movie/demo/demo/501.mp4")
        // 30_000 of 120_000 ms is 25%, the number shown in the button label clicked below.
        WatchProgressManager.getInstance(ApplicationProvider.getApplicationContext()).saveProgress(
            WatchProgressItem("movie_1_501", "movie_1_501", "Desert Road", "vod", playUrl = movie.streamUrl, positionMs = 30_000, durationMs = 120_000)
        )
        var resumed: Pair<String, Long>? = null
        compose.setContent {
            MovieDetailScreen(movie, isFavorite = false, isTv = false, onPlayMovie = {}, onResumeMovie = { m, pos -> resumed = m.id to pos },
                onToggleFavorite = {}, onBack = {})
        }
        compose.onNodeWithText("متابعة 25%").performClick()
        // The position passed on is the saved 30_000 ms, and the movie is the one given to the
        // screen.
        assertEquals("1_501" to 30_000L, resumed)
    }
}
