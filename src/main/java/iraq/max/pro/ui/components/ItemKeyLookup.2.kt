package iraq.max.pro.ui.components

class ItemKeyLookup(private val key: kotlin.jvm.functions.Function1<iraq.max.pro.data.model.PlaylistCategory, kotlin.Any>, private val items: kotlin.collections.List<iraq.max.pro.data.model.PlaylistCategory>) : kotlin.jvm.internal.Lambda<kotlin.Any>(1), kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any> {
    /**
     * Applies the key function to items[index]. An index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: kotlin.Int) = key(items[index])
}
