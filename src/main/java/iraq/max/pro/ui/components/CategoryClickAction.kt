package iraq.max.pro.ui.components

internal class CategoryClickAction(private val onCategorySelect: kotlin.jvm.functions.Function1<String, kotlin.Unit>, private val cat: iraq.max.pro.data.model.PlaylistCategory, private val onDismiss: () -> kotlin.Unit) : kotlin.jvm.internal.Lambda<kotlin.Unit>(0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        // Selection is reported before onDismiss runs, so the handler receives the id while the
        // sheet is still open.
        onCategorySelect(cat.categoryId)
        onDismiss()
    }
}
