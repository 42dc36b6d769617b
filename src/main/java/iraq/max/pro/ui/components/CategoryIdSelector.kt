package iraq.max.pro.ui.components

internal object CategoryIdSelector : kotlin.jvm.internal.Lambda<kotlin.Any>(1), kotlin.jvm.functions.Function1<iraq.max.pro.data.model.PlaylistCategory, kotlin.Any> {
    /**
     * Maps each category to its categoryId; nothing else is read.
     */
    override fun invoke(it: iraq.max.pro.data.model.PlaylistCategory) = it.categoryId
}
