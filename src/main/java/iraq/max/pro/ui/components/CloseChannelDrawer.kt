/*
 * Closes the channel drawer by setting its shared visibility state to false when invoked.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState

internal class CloseChannelDrawer(
    private val showChannelDrawer: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showChannelDrawer.value = false
    }
}
