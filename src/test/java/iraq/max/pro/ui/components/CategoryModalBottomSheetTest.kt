/*
 * Checks CategoryModalBottomSheet when a typed query still matches the selected category: focus
 * stays in the search field. Clicking that category then passes its id to the selection callback.
 */
package iraq.max.pro.ui.components

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import iraq.max.pro.ComposeHostActivity
import iraq.max.pro.data.model.PlaylistCategory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoryModalBottomSheetTest {
    /**
     * ComposeHostActivity is ordered 0, so it applies before the compose rule at order 1.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun typingAQueryThatMatchesTheSelectedCategoryKeepsFocusInTheSearchField() {
        // "Spo" matches Sports and Sports Extra, and id "3", Sports Extra, is the one passed as
        // selected.
        val categories = listOf(PlaylistCategory("1", "Sports", "1"), PlaylistCategory("2", "News", "1"), PlaylistCategory("3", "Sports Extra", "1"))
        var chosen: String? = null
        compose.setContent { CategoryModalBottomSheet(categories, "3", { chosen = it }, {}) }
        compose.waitForIdle()
        val field = compose.onNode(hasSetTextAction())
        field.performClick()
        field.performTextInput("Spo")
        // Advances the test clock 500 ms so delayed work that follows typing has run before focus
        // is checked.
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
        field.assertIsFocused()
        // Index 0 is used because the name can be present in more than one node.
        compose.onAllNodesWithText("Sports Extra")[0].performClick()
        assertEquals("3", chosen)
    }
}
