/*
 * Drives the first-run flow through MainActivity under Robolectric: consent, then the channel-join
 * prompt, then a recreated activity that must skip both, then reopening the prompt from settings
 * and skipping it.
 */
package iraq.max.pro

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentAndTelegramTest {
    /**
     * StandIn.start() runs in the constructor, before the activity rule launches MainActivity, so
     * the app's first requests find the local server already listening.
     */
    init { StandIn.start() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = compose.waitUntil(20_000) { shown(text) }

    @Test
    fun firstRunConsentThenJoinRecordsTheSubscriptionAndSettingsReopensTheIntro() {
        waitForText("سياسة الخصوصية")
        compose.onAllNodesWithText("أوافق").onFirst().performClick()
        waitForText("انضم إلى القناة")
        compose.onAllNodesWithText("انضم إلى القناة").onFirst().performClick()

        // nextStartedActivity pops the intent that the join button fired. It must be a VIEW intent
        // whose data contains the channel name, and the tap must also have stored both the
        // subscribed flag and the intro-seen flag.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString, started.dataString!!.contains("examplechannel"))
        val prefs = (compose.activity.application as IraqMaxProApplication).preferencesManager
        assertTrue(prefs.isTelegramSubscribed() && prefs.isIntroSeen())
        compose.waitUntil(5_000) { !shown("انضم إلى القناة") }

        // Recreating the activity checks that the stored flags, not in-memory state, keep the
        // consent and join screens from coming back.
        compose.activityRule.scenario.recreate()
        waitForText("المباريات")
        assertTrue(!shown("سياسة الخصوصية") && !shown("انضم إلى القناة"))

        compose.onAllNodesWithText("الإعدادات").onFirst().performClick()
        compose.onAllNodesWithText("قناة التلغرام").onFirst().performScrollTo().performClick()
        waitForText("تخطي")
        compose.onAllNodesWithText("تخطي").onFirst().performClick()
        compose.waitUntil(5_000) { !shown("انضم إلى القناة") }
    }
}
