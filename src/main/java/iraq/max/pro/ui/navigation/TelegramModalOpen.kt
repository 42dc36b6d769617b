/*
 * Opens the Telegram modal and records, in a separate shared flag, that it came from settings;
 * neither flag is reset here.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState

internal class TelegramModalOpen(
        private val isTelegramFromSettings: MutableState<Boolean>,
        private val showTelegramModal: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isTelegramFromSettings.value = true
        showTelegramModal.value = true
    }
}
