/*
 * Routes a tap by priority: a locked screen toggles the unlock pill, an open channel or episodes
 * drawer is closed, and only otherwise are the controls toggled.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class TapToggleControls(
    private val isScreenLocked: MutableState<Boolean>,
    private val showUnlockPill: MutableState<Boolean>,
    private val showChannelDrawer: MutableState<Boolean>,
    private val showEpisodesDrawer: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val controlsInteraction: MutableState<Int>,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        if (isScreenLocked.value) {
            showUnlockPill.value = !showUnlockPill.value
        } else if (showChannelDrawer.value) {
            showChannelDrawer.value = false
        } else if (showEpisodesDrawer.value) {
            showEpisodesDrawer.value = false
        } else {
            // Only this branch bumps the interaction counter; a tap that closes a drawer leaves
            // the controls as they were.
            showControls.value = !showControls.value
            controlsInteraction.value++
        }
    }
}
