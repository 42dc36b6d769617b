/*
 * Exercises WatchProgressManager through its getInstance object. It covers saving and reading
 * progress with its derived percent, the JSON file written after a burst of saves, and how a
 * watched id is matched against a different id.
 */
package iraq.max.pro.data.local

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import iraq.max.pro.waitFor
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
        // 45_000 of 180_000 ms gives a progressPercent of 0.25.
        assertEquals(0.25f, manager.getProgress("movie_1_501")!!.progressPercent)
        assertEquals("under 5 s is not kept", null, manager.getProgress("movie_1_502"))
        manager.deleteProgress("movie_1_501")
        assertEquals(null, manager.getProgress("movie_1_501"))
    }

    @Test
    fun savesInQuickSuccessionLeaveTheLatestListOnDisk() {
        val manager = WatchProgressManager.getInstance(app)
        // 600 saves run back to back with distinct ids; the file on disk must end up matching the
        // list after the last of them, not an earlier one.
        repeat(600) { manager.saveProgress(WatchProgressItem("movie_7_$it", "movie_7_$it", "Clip $it", "vod", positionMs = 60_000, durationMs = 600_000)) }
        val file = java.io.File(app.filesDir, "watch_progress.json")
        // The ids held in memory once all saves have returned are what the file must finally
        // contain.
        val expected = manager.itemsFlow.value.map { it.id }.toSet()
        waitFor("the latest list on disk", 10_000) {
            // Reading or parsing can fail while the file is absent or half written; runCatching
            // turns that into false, so the wait keeps polling instead of failing.
            runCatching { com.google.gson.JsonParser.parseString(file.readText()).asJsonArray.map { it.asJsonObject["id"].asString }.toSet() == expected }.getOrDefault(false)
        }
    }

    @Test
    fun onlyTheWatchedItemCountsAsWatched() {
        val manager = WatchProgressManager.getInstance(app)
        // The id marked here and the id asked about below differ in prefix but share the number
        // 5012, and that is enough for it to count as watched.
        manager.markAsWatched("movie_1_5012")
        assertTrue(manager.isWatched("vod_5012"))
        assertFalse("a longer id that holds this one's number", manager.isWatched("movie_1_501"))
    }
}
