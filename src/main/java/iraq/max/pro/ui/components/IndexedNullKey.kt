package iraq.max.pro.ui.components

class IndexedNullKey(private val items: kotlin.collections.List<iraq.max.pro.data.model.PlaylistCategory>) : kotlin.jvm.internal.Lambda<kotlin.Nothing?>(1), kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Nothing?> {
    override fun invoke(index: kotlin.Int): kotlin.Nothing? {
        // Read only so an out-of-range index throws. The result is always null.
        items[index]
        return null
    }
}
