package iraq.max.pro.ui.screens

/**
 * Key function that returns null for every item passed to it.
 */
object TvSeasonItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
