/*
 * Checks that declining consent on first run closes the app: right after the decline button is
 * tapped, MainActivity must already be finishing, with no further wait.
 */
package iraq.max.pro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentDeclineTest {
    init { StandIn.start() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun decliningTheConsentFinishesTheActivity() {
        // The 20-second wait covers the splash and startup before the consent choices appear.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("لا أوافق").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("لا أوافق").onFirst().performClick()
        assertTrue(compose.activity.isFinishing)
    }
}
