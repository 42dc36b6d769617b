/*
 * Opens the sources dialog and bumps the controls-interaction counter, so anything observing that
 * counter sees a new interaction.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState

internal class OpenSourcesDialog(
    private val showSourcesDialog: MutableState<Boolean>,
    private val controlsInteraction: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        showSourcesDialog.value = true
        controlsInteraction.value++
    }
}
