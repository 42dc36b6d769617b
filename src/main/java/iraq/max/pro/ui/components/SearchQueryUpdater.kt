/*
 * Value-change callback that writes each new text into the shared search query state.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState

class SearchQueryUpdater(private val searchQuery: MutableState<String>) : (String) -> Unit {

    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
