/*
 * Checks AppUpdater.checkForUpdateOnly. When the installed version equals the remote one, no
 * update is reported. After installOlderVersion, it reports the remote name, fills updateInfo with
 * the changelog and moves progress to AVAILABLE.
 */
package iraq.max.pro.data.update

import androidx.test.core.app.ApplicationProvider
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.StandIn
import iraq.max.pro.installOlderVersion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private lateinit var app: IraqMaxProApplication

    @Before
    fun setUp() {
        StandIn.start()
        app = ApplicationProvider.getApplicationContext()
    }

    @Test
    fun aNewerVersionIsFoundWithItsChangelogAndTheSameVersionIsNot() = runBlocking {
        val updater = app.appUpdater
        assertFalse("the stand-in names the installed version", updater.checkForUpdateOnly().hasUpdate)

        // Makes the installed version older than the remote one, so the next check has something
        // newer to find.
        installOlderVersion(app)
        val check = updater.checkForUpdateOnly()
        assertTrue(check.hasUpdate)
        assertEquals("1.0", check.remoteName)
        // updateInfo and progress are filled as a side effect of the check, so they are read only
        // after it.
        assertEquals("Faster channel loading", updater.updateInfo.value!!.changelog)
        assertEquals(AppUpdater.State.AVAILABLE, updater.progress.value.state)
    }
}
