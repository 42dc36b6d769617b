/*
 * Exercises MainActivity end to end under Robolectric against the local server that StandIn
 * starts. It covers the start screen, the double-back exit, fullscreen playback and channel
 * switching, reloading content after a source change, remote keys in the player, and the player's
 * options and lock. Tests reach the player through the application's playerManager and the view
 * models through the activity's ViewModelProvider, so they see the same instances the UI uses.
 */
package iraq.max.pro

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import iraq.max.pro.player.AspectRatioMode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.ui.viewmodel.LiveTvViewModel
import iraq.max.pro.ui.viewmodel.MoviesViewModel
import iraq.max.pro.ui.viewmodel.SeriesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { StandIn.start() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Back goes through the OnBackPressedDispatcher on the UI thread, so the callbacks the app
     * registers handle it as they would a real back press.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startShowsMainScreenWithBottomNavigation() {
        waitForText("المباريات")
        waitForText("الإعدادات")
    }

    @Test
    fun backAsksOnceThenASecondPressWithinTwoSecondsFinishes() {
        waitForText("المباريات")
        pressBack()
        assertFalse(compose.activity.isFinishing)
        // The shadow clock and real time both move on 2.1 s, past the two-second window in the
        // test name, whichever clock the app reads.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_100))
        Thread.sleep(2_100)
        pressBack()
        assertFalse("a press after 2 s asks again", compose.activity.isFinishing)
        // Two presses in quick succession: the first one asks again and the second one finishes.
        pressBack()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun aTappedChannelPlaysFullscreenTheDrawerSwitchesChannelAndBackLeaves() {
        val player = (compose.activity.application as IraqMaxProApplication).playerManager
        waitForText("Zion Sport 1")
        compose.onAllNodesWithText("Zion Sport 1").onFirst().performClick()
        // The player tag appearing marks the fullscreen player. The expected URL keeps its header
        // suffix after the pipe, so currentStreamUrl holds the URL exactly as the channel gives
        // it.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("player").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("player_title").assertTextEquals("Zion Sport 1")
        assertEquals("http://127.0.0.1:18765/media/zion-1.m3u8|User-Agent=ZionPlayer/1.0", player.currentStreamUrl)

        // A DramaLive channel has no link until playChannel resolves its sources.
        compose.onAllNodesWithContentDescription("القنوات").onFirst().performClick()
        // onLast is used because the label can match more than one node, and the last match is the
        // one clicked.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Live matches").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Live matches").onLast().performClick()
        compose.onAllNodesWithText("Drama Match 1").onLast().performClick()
        // waitFor is used instead of compose.waitUntil because it advances the main looper and
        // clock until the resolved URL is posted back.
        waitFor("resolved channel") { player.currentStreamUrl == "http://127.0.0.1:18765/media/d1-1.m3u8" }

        // Tapping the player while its controls show hides them, which the title disappearing
        // confirms.
        compose.onNodeWithTag("player").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("player_title").fetchSemanticsNodes().isEmpty() }

        // The first back press only leaves fullscreen and stops playback with status IDLE; the
        // activity must stay open.
        pressBack()
        compose.waitUntil(5_000) { !player.isFullScreen.value }
        assertEquals(iraq.max.pro.player.PlaybackStatus.IDLE, player.playbackStatus.value)
        assertFalse(compose.activity.isFinishing)
    }

    @Test
    fun aSourceChosenInSettingsReloadsLiveMoviesAndSeriesOnceARouteIsShown() {
        waitForText("Zion Sport 1")
        // The provider returns the activity's existing view models, the same ones the screens use,
        // so their state reflects what the UI loaded.
        val models = ViewModelProvider(compose.activity)
        val live = models[LiveTvViewModel::class.java]
        compose.onAllNodesWithText("الإعدادات").onFirst().performClick()
        waitForText("سيرفر 1")
        compose.onAllNodesWithText("سيرفر 1").onFirst().performClick()
        compose.onAllNodesWithText("مباشر").onFirst().performClick()
        // The playlist sources' categories (Zion's and DramaLive's aside) now come from server 1 alone.
        val fromServer1 = { cats: List<PlaylistCategory> ->
            cats.map { it.allIds.keys }.filter { it.isNotEmpty() && "ZION" !in it }.let { it.isNotEmpty() && it.all { keys -> keys == setOf("1") } }
        }
        // Each poll runs waitForIdle first so that any pending recomposition can happen. The live
        // channels with source code 1 must be exactly the three named ones. For fromServer1, key
        // sets that are empty or contain "ZION" are skipped, and the rest must be non-empty and
        // each equal to {"1"}.
        waitFor("live, movies and series from server 1") {
            compose.waitForIdle()
            live.allChannels.value.filter { it.sourceCode == "1" }.map { it.name }.toSet() == setOf("Sport One HD", "Sport Two", "World News") &&
                fromServer1(live.categories.value) && fromServer1(models[MoviesViewModel::class.java].categories.value) &&
                fromServer1(models[SeriesViewModel::class.java].categories.value)
        }
    }

    @Test
    fun remoteKeysShowHiddenControlsSeekAMovieAndKeepFocusInThePlayer() {
        val player = (compose.activity.application as IraqMaxProApplication).playerManager
        waitForText("Zion Sport 1")
        // Playback and the direct player calls run on the UI thread, the thread the player is used
        // from.
        compose.runOnUiThread { player.play("Desert Road", "http://127.0.0.1:18765/movie/demo/demo/501.mp4", type = "vod", contentId = "movie_1_501") }
        waitFor("seekable movie") { player.isSeekable.value && player.duration.value > 0 }
        // Pausing holds the position at 1 s, so each seek can be checked against a known start.
        compose.runOnUiThread { player.getPlayer().pause(); player.getPlayer().seekTo(1_000) }
        fun press(key: Int) = compose.runOnUiThread {
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        fun hideControls() {
            // advanceTimeBy moves Compose's clock on 4.5 s so the controls hide, with no wait in
            // real time.
            compose.mainClock.advanceTimeBy(4_500)
            compose.waitUntil(5_000) { compose.onAllNodesWithTag("player_title").fetchSemanticsNodes().isEmpty() }
        }

        hideControls()
        // With the controls hidden, a left press shows them and seeks back. Any backward step of
        // at least 1 s from the 1 s position ends at 0.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("player_title").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0L, player.getPlayer().currentPosition)

        // While the controls show, the keys move focus among them and never out of the player.
        for (key in listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) repeat(3) { press(key) }
        // After twelve presses, three in each direction, focus must still be on a node inside the
        // player.
        compose.onNode(isFocused() and hasAnyAncestor(hasTestTag("player"))).assertExists()

        hideControls()
        // Once the controls are hidden again, a right press seeks forward from 0, so the position
        // rises above 0 even though playback stays paused.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(player.getPlayer().currentPosition > 0)
    }

    @Test
    fun thePlayersChoicesChangeQualitySubtitlesSpeedMuteAspectAndTheLockHoldsUntilItsPill() {
        val player = (compose.activity.application as IraqMaxProApplication).playerManager
        waitForText("Zion Sport 1")
        compose.runOnUiThread { player.play("Sport One HD", "http://127.0.0.1:18765/live/demo/demo/101") }
        // The options sheet is only opened once three qualities are listed.
        waitFor("both variants") { player.availableQualities.value.size == 3 }
        fun tap(description: String) = compose.onAllNodesWithContentDescription(description).onFirst().performClick()

        tap("الخيارات")
        compose.onNodeWithText("360p").performClick()
        assertEquals("360p", player.activeQualityLabel.value)
        for (variant in listOf("720p HD", "360p")) compose.onNodeWithText(variant, substring = true).assertExists()
        // The last scrollable node is taken as the options list, so rows below its visible area
        // are scrolled into view before each click.
        val choices = compose.onAllNodes(hasScrollToNodeAction()).onLast()
        // Subtitles are switched off and then back to Arabic, and the wait checks that an Arabic
        // track ends up selected.
        for (row in listOf("إيقاف", "العربية")) {
            choices.performScrollToNode(hasText(row, substring = true))
            compose.onNodeWithText(row, substring = true).performClick()
        }
        waitFor("subtitles on again after off") { player.subtitleTracks.value.any { it.language == "ar" && it.isSelected } }
        choices.performScrollToNode(hasText("1.5x"))
        compose.onNodeWithText("1.5x").performClick()
        assertEquals(1.5f, player.getPlayer().playbackParameters.speed)
        compose.onNodeWithText("تم").performClick()

        tap("كتم الصوت")
        assertEquals(0f, player.getPlayer().volume)

        // Walks the view tree one level at a time from the decor view until a level has no
        // children, then takes the PlayerView. single() fails if there is none or more than one.
        val view = generateSequence(listOf<View>(compose.activity.window.decorView)) { level -> level.flatMap { (it as? ViewGroup)?.children.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<PlayerView>().single()
        // Fill is expected at the start. Each tap then steps the mode, zoom first and then fit,
        // and the manager's value and the view's resize mode must agree.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
        for ((mode, resize) in listOf(AspectRatioMode.ZOOM to AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioMode.FIT to AspectRatioFrameLayout.RESIZE_MODE_FIT)) {
            tap("أبعاد الصورة")
            // waitForIdle lets the new mode reach the PlayerView before its resizeMode is read.
            compose.waitForIdle()
            assertEquals(mode, player.aspectRatioMode.value)
            assertEquals(resize, view.resizeMode)
        }

        // Locked, a tap shows only the unlock pill; the pill alone brings the controls back.
        tap("قفل الشاشة")
        compose.onNodeWithTag("player").performClick()
        compose.onNodeWithText("فتح القفل", substring = true).assertExists()
        assertTrue(compose.onAllNodesWithTag("player_title").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("فتح القفل", substring = true).performClick()
        compose.onNodeWithTag("player_title").assertExists()
    }
}
