package iraq.max.pro.ui.components

object NullContentType : kotlin.jvm.internal.Lambda<kotlin.Nothing?>(1), kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: kotlin.Any?) = null
}
