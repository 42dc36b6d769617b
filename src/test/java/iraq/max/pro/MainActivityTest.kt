package iraq.max.pro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsMainScreenWithBottomNavigation() {
        compose.waitUntil(15_000) { compose.onAllNodesWithText("المباريات").fetchSemanticsNodes().isNotEmpty() }
    }
}
