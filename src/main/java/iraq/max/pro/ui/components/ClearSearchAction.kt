/*
 * Click action that resets the shared search query state to an empty string.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState

class ClearSearchAction(private val searchQuery: MutableState<String>) : () -> Unit {

    override fun invoke() {
        searchQuery.value = ""
    }
}
