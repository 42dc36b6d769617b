/*
 * Plays through the application's ExoPlayerManager against the local server on port 18765. It
 * covers HLS live and MP4 VOD reaching STATE_READY, the next item starting at its beginning at
 * normal speed, a 404 primary giving way to its backup URL, and hold-for-2x speed. It also covers
 * links that must be resolved before playing: a portal link, a drama embed and an ok.ru page.
 */
package iraq.max.pro.player

import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.StandIn
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExoPlayerManagerTest {
    private lateinit var player: ExoPlayerManager

    @Before
    fun setUp() {
        StandIn.start()
        player = ApplicationProvider.getApplicationContext<IraqMaxProApplication>().playerManager
    }

    /**
     * True once the underlying player can play at once from its current position.
     */
    private fun ready() = player.getPlayer().playbackState == Player.STATE_READY

    @Test
    fun playsHlsLiveAndProgressiveVodToReady() {
        player.play("Sport One HD", "http://127.0.0.1:18765/live/demo/demo/101")
        waitFor("live ready") { ready() }
        assertEquals("Sport One HD", player.currentTitle.value)

        player.play("Desert Road", "http://127.0.0.1:18765/movie/demo/demo/501.mp4", type = "vod", contentId = "movie_1_501")
        waitFor("vod ready") { ready() }
        assertEquals("http://127.0.0.1:18765/movie/demo/demo/501.mp4", player.currentStreamUrl)
    }

    @Test
    fun theNextItemStartsFromItsBeginningAtNormalSpeed() {
        player.play("Desert Road", "http://127.0.0.1:18765/movie/demo/demo/501.mp4", type = "vod", contentId = "movie_1_501")
        waitFor("first ready") { ready() }
        // Pausing first keeps the position near 1_500 while the wait below checks it.
        player.getPlayer().pause()
        player.getPlayer().seekTo(1_500)
        player.setTemporary2xSpeed(true)
        // Seeing at least 1_000 proves the seek landed, which makes the later check for less than
        // 1_000 meaningful.
        waitFor("seeked") { ready() && player.getPlayer().currentPosition >= 1_000 }

        player.play("Night River", "http://127.0.0.1:18765/movie/demo/demo/502.mp4", type = "vod", contentId = "movie_1_502")
        waitFor("second ready") { ready() && player.currentStreamUrl.endsWith("/502.mp4") }
        // The second item starts near 0 rather than at the first item's 1_500; the position is the
        // failure message.
        assertTrue(player.getPlayer().currentPosition.toString(), player.getPlayer().currentPosition < 1_000)
        assertEquals(1f, player.getPlayer().playbackParameters.speed)
        // Both the player's speed and the manager's 2x flag are reset on switching items.
        assertEquals(false, player.isTemporary2xActive.value)
    }

    @Test
    fun aPrimaryThatAnswers404MovesToTheBackupUrl() {
        player.play("Broken", "http://127.0.0.1:18765/no/such/stream.m3u8", backupUrl = "http://127.0.0.1:18765/live/demo/demo/102")
        // The URL ending in the backup path shows the switch happened, and ready shows the backup
        // actually plays.
        waitFor("backup ready") { player.currentStreamUrl.endsWith("/live/demo/demo/102") && ready() }
    }

    @Test
    fun holdingForTwoTimesSpeedLastsUntilRelease() {
        player.play("Sport One HD", "http://127.0.0.1:18765/live/demo/demo/101")
        waitFor("ready") { ready() }
        player.setTemporary2xSpeed(true)
        assertTrue(player.isTemporary2xActive.value)
        assertEquals(2f, player.getPlayer().playbackParameters.speed)
        player.setTemporary2xSpeed(false)
        assertEquals(1f, player.getPlayer().playbackParameters.speed)
    }

    @Test
    fun portalDramaLiveAndOkRuLinksAreResolvedBeforePlaying() {
        player.play("Portal", "stalker://resolve?type=ITV&portal=http%3A%2F%2F127.0.0.1%3A18765&mac=00%3A1A%3A79%3A00%3A00%3A01&cmd=ffrt%20http%3A%2F%2Flocalhost%2Fch%2F101")
        waitFor("portal link") { player.currentStreamUrl == "http://127.0.0.1:18765/media/stalker-101.m3u8" && ready() }

        // playChannel takes a StreamItem with sourceCode DRAMA_LIVE, whose embed is resolved to
        // d2-resolved.m3u8.
        player.playChannel(StreamItem(id = "drama_d2", rawId = "d2", name = "Drama Hot", categoryId = "drama_hot_now", streamType = "live", sourceCode = "DRAMA_LIVE"))
        waitFor("embed resolved") { player.currentStreamUrl == "http://127.0.0.1:18765/media/d2-resolved.m3u8" && ready() }

        // The ok.ru page address for video 12345 ends up as an HLS address on the local server.
        player.play("OK clip", "https://ok.ru/video/12345")
        waitFor("ok.ru page") { player.currentStreamUrl == "http://127.0.0.1:18765/media/okru-12345.m3u8" && ready() }
    }
}
