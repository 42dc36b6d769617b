/*
 * Checks the update flow at start. With the installed app made older than the version the local
 * server offers, MainActivity shows the update's notes and version, then downloads and verifies
 * the APK through the ApkCheckingHost shadows and hands it to the installer.
 */
package iraq.max.pro

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReadingDataSource::class, RealSigningInfo::class, SigningCertificatePackageManager::class])
class UpdateAtStartTest {
    private val app get() = ApplicationProvider.getApplicationContext<IraqMaxProApplication>()

    /** The installed app made older than the stand-in's version 1, before the activity starts. */
    @get:Rule(order = 0)
    val olderInstall = object : ExternalResource() {
        // This rule has order 0, so it runs before the compose rule at order 1 launches the
        // activity, and the version check at start already sees version 0.
        override fun before() {
            StandIn.start()
            installOlderVersion(app)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aNewerVersionShowsTheUpdateScreenDownloadsItAndHandsItToTheInstaller() {
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Faster channel loading").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("1.0 (كود 1)").fetchSemanticsNodes().isNotEmpty() }

        // Downloaded and checked, the install starts by itself: first the settings page that allows installs.
        compose.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        // Installs are not yet allowed, so the first activity started is the settings page that
        // allows them.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // Once installs are allowed, the button must start a VIEW intent with the APK MIME type
        // whose URI comes from the app's file provider.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("تثبيت التحديث الآن").performScrollTo().performClick()
        compose.waitForIdle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
    }
}
