/*
 * A composable label for a suggestion, tinted primaryRed when it matches the current query and
 * textSecondary otherwise.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.textSecondary
import iraq.max.pro.util.SearchHelper

internal class SuggestionText(
    private val searchQuery: String,
    private val suggestion: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = suggestion,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            color = if (searchQuery.isNotBlank() && SearchHelper.matches(searchQuery, suggestion)) {
                primaryRed
            } else {
                textSecondary
            }
        )
    }
}
