package iraq.max.pro.ui.components

import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class OtherCategoriesHeaderItem(private val otherCategories: List<iraq.max.pro.data.model.PlaylistCategory>) : kotlin.jvm.internal.Lambda<kotlin.Unit>(3), kotlin.jvm.functions.Function3<androidx.compose.foundation.lazy.LazyItemScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> {
    override fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope, composer: androidx.compose.runtime.Composer, changed: kotlin.Int) {
        // The header body is emitted unless the composer reports no changed input and allows
        // skipping.
        if ((changed and 0x51) == 16 && composer.skipping) composer.skipToGroupEnd() else {
            // Start and end are guarded by the same check, so trace events always pair up.
            if (isTraceInProgress()) traceEventStart(1673090598, changed, -1, "iraq.max.pro.ui.components.CategoryModalBottomSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CategoryBottomSheetPicker.kt:422)")
            // The count shown is the size of the list captured when this item was built.
            CategorySectionHeader("سيرفرات البث", "سيرفرات وقوائم البث المتعددة", otherCategories.size, composer, 54, 0)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
