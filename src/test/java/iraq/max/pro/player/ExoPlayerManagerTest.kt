package iraq.max.pro.player

import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.StandIn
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
    fun aPrimaryThatAnswers404MovesToTheBackupUrl() {
        player.play("Broken", "http://127.0.0.1:18765/no/such/stream.m3u8", backupUrl = "http://127.0.0.1:18765/live/demo/demo/102")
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
}
