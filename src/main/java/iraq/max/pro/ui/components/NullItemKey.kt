/*
 * A single shared function that maps every item, null included, to a null key.
 */
package iraq.max.pro.ui.components

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
