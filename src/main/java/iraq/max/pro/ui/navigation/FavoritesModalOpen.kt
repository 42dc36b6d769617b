/*
 * Opens the favorites modal by setting its shared visibility flag; this class never sets it back.
 */
package iraq.max.pro.ui.navigation

import androidx.compose.runtime.MutableState

internal class FavoritesModalOpen(private val showFavoritesModal: MutableState<Boolean>) :
        () -> Unit {
    override fun invoke() {
        showFavoritesModal.value = true
    }
}
