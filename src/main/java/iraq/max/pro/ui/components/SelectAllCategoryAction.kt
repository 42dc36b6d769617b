/*
 * Click action that selects the literal "all" category id, then calls onDismiss.
 */
package iraq.max.pro.ui.components

class SelectAllCategoryAction(private val onCategorySelect: (String) -> Unit, private val onDismiss: () -> Unit) : () -> Unit {

    override fun invoke() {
        onCategorySelect("all")
        onDismiss()
    }
}
