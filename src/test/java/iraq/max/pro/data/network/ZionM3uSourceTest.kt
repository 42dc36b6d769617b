/*
 * Checks that ZionM3uSource turns the playlist at its primary server into categories and streams,
 * with request headers carried on each stream URL. It also checks that the source switches to the
 * fallback server when the primary answers with a page that is not a playlist.
 */
package iraq.max.pro.data.network

import androidx.test.core.app.ApplicationProvider
import iraq.max.pro.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZionM3uSourceTest {
    @Before
    fun startStandIn() = StandIn.start()

    @Test
    fun parsesGroupsChannelsAndHeadersFromThePlaylist() = runBlocking {
        val source = ZionM3uSource(context = ApplicationProvider.getApplicationContext())
        // forceRefresh makes the source fetch now rather than reuse anything it has already
        // loaded.
        val categories = source.getCategories(forceRefresh = true)
        assertEquals(listOf("Zion Sports", "Zion Kids"), categories.map { it.categoryName })
        // Counts follow the group order: two sports channels and one kids channel.
        assertEquals(listOf(2, 1), categories.map { it.streamCount })

        val sports = source.getStreams(categories[0].categoryId)
        assertEquals(listOf("Zion Sport 1", "Zion Sport 2"), sports.map { it.name })
        // Headers ride on the stream URL after a "|", so the address part and the User-Agent pair
        // are checked apart; the URL is the failure message.
        assertTrue(sports[0].streamUrl, sports[0].streamUrl.startsWith("http://127.0.0.1:18765/media/zion-1.m3u8|"))
        assertTrue(sports[0].streamUrl, sports[0].streamUrl.contains("User-Agent=ZionPlayer/1.0"))
    }

    @Test
    fun aPrimaryPageThatIsNoPlaylistMovesToTheFallbackServer() = runBlocking {
        // The interceptor answers every request to media-one.example with an HTML maintenance page
        // and status 200, and passes other hosts on. Only the body, not the status, shows that the
        // primary is unusable.
        val maintenancePage = OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().url.host != "media-one.example") chain.proceed(chain.request())
            else Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("<html><body>Maintenance</body></html>".toResponseBody("text/html".toMediaType())).build()
        }.build()
        val source = ZionM3uSource(ApplicationProvider.getApplicationContext(), maintenancePage)
        // The same two categories as in the first test, so they came from the fallback server.
        assertEquals(listOf("Zion Sports", "Zion Kids"), source.getCategories(forceRefresh = true).map { it.categoryName })
    }
}
