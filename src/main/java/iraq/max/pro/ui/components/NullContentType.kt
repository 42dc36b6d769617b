/*
 * Function object that ignores its argument and always returns null.
 */
package iraq.max.pro.ui.components

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
