/*
 * Composable trailing icon for a search field that shows a clear button, which empties the query
 * through ClearSearchAction.
 */
package iraq.max.pro.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Shows a clear button only while the search query is not empty.
class SearchClearButton(private val searchQuery: MutableState<String>) {

    @Composable
    operator fun invoke() {
        // Reading the query's value here makes the button appear after the first character is
        // typed and vanish on recomposition once the query is empty.
        if (searchQuery.value.isNotEmpty()) {
                                // remember has no key, so one ClearSearchAction is kept across
                                // recompositions, built from the searchQuery seen on first
                                // composition.
                                IconButton(onClick = remember { ClearSearchAction(searchQuery) }) {
                                    Icon(imageVector = Icons.Default.Clear, contentDescription = null)
                                }
                            }
    }
}
