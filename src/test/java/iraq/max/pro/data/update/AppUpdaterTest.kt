package iraq.max.pro.data.update

import androidx.test.core.app.ApplicationProvider
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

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

        // The installed app made older than the stand-in's version 1.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionCode = 0; longVersionCode = 0 }
        val check = updater.checkForUpdateOnly()
        assertTrue(check.hasUpdate)
        assertEquals("1.0", check.remoteName)
        assertEquals("Faster channel loading", updater.updateInfo.value!!.changelog)
        assertEquals(AppUpdater.State.AVAILABLE, updater.progress.value.state)
    }

    @Test
    fun aDownloadThatIsNoArchiveOfThisAppIsAnErrorAndIsNotKept() = runBlocking {
        val updater = app.appUpdater
        updater.downloadApk("http://127.0.0.1:18765/media/clip.mp4")
        assertEquals(AppUpdater.State.ERROR, updater.progress.value.state)
        assertFalse(File(app.getExternalFilesDir(null) ?: app.filesDir, "updates").listFiles().orEmpty().any { it.length() > 0 })
    }
}
