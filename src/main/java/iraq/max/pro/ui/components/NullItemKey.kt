package iraq.max.pro.ui.components

private class NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item and always yields null, whatever is passed.
     */
    override fun invoke(item: Any?): Any? = null
}
