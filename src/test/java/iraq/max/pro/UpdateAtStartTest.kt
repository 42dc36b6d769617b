package iraq.max.pro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateAtStartTest {
    /** The installed app made older than the stand-in's version 1, before the activity starts. */
    @get:Rule(order = 0)
    val olderInstall = object : ExternalResource() {
        override fun before() {
            StandIn.start()
            val app = ApplicationProvider.getApplicationContext<IraqMaxProApplication>()
            @Suppress("DEPRECATION")
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionCode = 0; longVersionCode = 0 }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aNewerVersionShowsTheUpdateScreenWithItsVersionAndChangelog() {
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Faster channel loading").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("1.0 (كود 1)").fetchSemanticsNodes().isNotEmpty() }
    }
}
