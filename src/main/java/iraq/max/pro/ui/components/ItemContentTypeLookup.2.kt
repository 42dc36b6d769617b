package iraq.max.pro.ui.components

class ItemContentTypeLookup(private val contentType: kotlin.jvm.functions.Function1<iraq.max.pro.data.model.PlaylistCategory, kotlin.Any?>, private val items: kotlin.collections.List<iraq.max.pro.data.model.PlaylistCategory>) : kotlin.jvm.internal.Lambda<kotlin.Any?>(1), kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    /**
     * Applies the content-type function to items[index]. The result may be null.
     */
    override fun invoke(index: kotlin.Int) = contentType(items[index])
}
