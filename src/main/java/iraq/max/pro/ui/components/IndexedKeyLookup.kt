package iraq.max.pro.ui.components

class IndexedKeyLookup(private val key: kotlin.jvm.functions.Function2<kotlin.Int, iraq.max.pro.data.model.PlaylistCategory, kotlin.Any>, private val items: kotlin.collections.List<iraq.max.pro.data.model.PlaylistCategory>) : kotlin.jvm.internal.Lambda<kotlin.Any>(1), kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any> {
    /**
     * Passes both position and item to key. An index outside items throws.
     */
    override fun invoke(index: kotlin.Int) = key(index, items[index])
}
