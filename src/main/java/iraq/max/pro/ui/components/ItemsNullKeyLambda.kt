/*
 * A shared function object that returns null for any item.
 */
package iraq.max.pro.ui.components

object ItemsNullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
