/*
 * Selects the "all" category as a no-argument action: it updates the shared selected id, then
 * notifies the optional callback.
 */
package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState

internal class SelectAllCategory(
    private val onCategorySelect: ((String) -> Unit)?,
    private val selectedCatId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCatId.value = "all"
        onCategorySelect?.invoke("all")
    }
}
