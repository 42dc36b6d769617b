/*
 * Closes the episodes drawer by setting its shared visibility state to false when invoked.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState

internal class CloseEpisodesDrawer(
    private val showEpisodesDrawer: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEpisodesDrawer.value = false
    }
}
