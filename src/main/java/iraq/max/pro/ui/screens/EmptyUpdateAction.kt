/*
 * A single shared no-argument callback that does nothing when invoked.
 */
package iraq.max.pro.ui.screens

internal object EmptyUpdateAction : () -> Unit {
    override fun invoke() {}
}
