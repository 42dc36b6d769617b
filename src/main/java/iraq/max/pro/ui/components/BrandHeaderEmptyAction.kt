/*
 * A no-argument callback whose invocation does nothing and returns Unit.
 */
package iraq.max.pro.ui.components

private class BrandHeaderEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
