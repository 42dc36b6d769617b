/*
 * Checks that AppUpdater.downloadApk ends in ERROR and keeps no non-empty file under the updates
 * folder. The first case is a download that is a media clip rather than an app archive. The second
 * is an archive while the installed app carries a different signature.
 */
package iraq.max.pro.data.update

import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.RealSigningInfo
import iraq.max.pro.ReadingDataSource
import iraq.max.pro.SigningCertificatePackageManager
import iraq.max.pro.StandIn
import iraq.max.pro.installOlderVersion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Its own class: AppUpdater is a singleton that keeps the first test's application (and its files dir). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReadingDataSource::class, RealSigningInfo::class, SigningCertificatePackageManager::class])
class UpdateRefusalTest {
    @Test
    fun aDownloadThatIsNoArchiveOfThisAppOrIsSignedByAnotherKeyIsAnErrorAndIsNotKept() = runBlocking {
        StandIn.start()
        val app = ApplicationProvider.getApplicationContext<IraqMaxProApplication>()
        val updater = app.appUpdater
        // getExternalFilesDir can return null, so the folder then falls back to filesDir.
        val updates = File(app.getExternalFilesDir(null) ?: app.filesDir, "updates")
        updater.downloadApk("http://127.0.0.1:18765/media/clip.mp4")
        assertEquals(AppUpdater.State.ERROR, updater.progress.value.state)
        // Empty files are tolerated; only a file with content would mean the refused download was
        // kept.
        assertFalse(updates.listFiles().orEmpty().any { it.length() > 0 })

        // The installed version is made older and given another signature, so the archive
        // downloaded next differs from the installed app in its signer.
        installOlderVersion(app, signer = Signature("0badc0de"))
        updater.downloadApk("http://127.0.0.1:18765/apk/update.apk")
        assertEquals(AppUpdater.State.ERROR, updater.progress.value.state)
        assertFalse(updates.listFiles().orEmpty().any { it.length() > 0 })
    }
}
