package iraq.max.pro.ui.components

/**
 * Returns null for every item, whatever it is, so no explicit key is given.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
