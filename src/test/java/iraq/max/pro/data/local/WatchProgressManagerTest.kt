package iraq.max.pro.data.local

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchProgressManagerTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun progressIsSavedAndReadBackWithItsPercent() {
        val manager = WatchProgressManager.getInstance(app)
        manager.saveProgress(WatchProgressItem("movie_1_501", "movie_1_501", "Desert Road", "vod", positionMs = 45_000, durationMs = 180_000))
        manager.saveProgress(WatchProgressItem("movie_1_502", "movie_1_502", "Night River", "vod", positionMs = 3_000, durationMs = 180_000))
        assertEquals(0.25f, manager.getProgress("movie_1_501")!!.progressPercent)
        assertEquals("under 5 s is not kept", null, manager.getProgress("movie_1_502"))
        manager.deleteProgress("movie_1_501")
        assertEquals(null, manager.getProgress("movie_1_501"))
    }

    @Test
    fun onlyTheWatchedItemCountsAsWatched() {
        val manager = WatchProgressManager.getInstance(app)
        manager.markAsWatched("movie_1_5012")
        assertTrue(manager.isWatched("vod_5012"))
        assertFalse("a longer id that holds this one's number", manager.isWatched("movie_1_501"))
    }
}
