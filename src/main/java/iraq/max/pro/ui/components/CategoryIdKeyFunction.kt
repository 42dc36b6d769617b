package iraq.max.pro.ui.components

internal object CategoryIdKeyFunction : kotlin.jvm.internal.Lambda<kotlin.Any>(1), kotlin.jvm.functions.Function1<iraq.max.pro.data.model.PlaylistCategory, kotlin.Any> {
    /**
     * Returns categoryId as the item key. Compose rejects duplicate keys, so ids must be unique
     * within one list.
     */
    override fun invoke(it: iraq.max.pro.data.model.PlaylistCategory) = it.categoryId
}
