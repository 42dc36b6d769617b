package iraq.max.pro.ui.components

import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CategoryServerItemContent(private val items: kotlin.collections.List<iraq.max.pro.data.model.PlaylistCategory>, private val selectedCategoryId: kotlin.String?, private val selectedFocusRequester: androidx.compose.ui.focus.FocusRequester?, private val onCategorySelect: kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit>, private val onDismiss: () -> kotlin.Unit) : kotlin.jvm.internal.Lambda<kotlin.Unit>(4), kotlin.jvm.functions.Function4<androidx.compose.foundation.lazy.LazyItemScope, kotlin.Int, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> {
    override fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope, index: kotlin.Int, composer: androidx.compose.runtime.Composer, changed: kotlin.Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        item.apply {
            var dirty = changed
            if ((changed and 14) == 0) {
                dirty = dirty or if (composer.changed(item)) 4 else 2
            }
            if ((changed and 112) == 0) dirty = dirty or if (composer.changed(index)) 32 else 16
            // Skipped only when neither the scope nor the index changed
            if ((dirty and 731) != 146 || !composer.skipping) {
                if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
                // The index must stay within items, or this throws IndexOutOfBoundsException.
                val category = items[index]
                // When selectedCategoryId is null, no row is selected.
                val isSelected = selectedCategoryId == category.categoryId
                // The name is shown unchanged here, unlike rows that strip a prefix. Only the
                // selected row receives the focus requester.
                CategoryListItem(category.categoryName, isSelected, "سيرفر", CategoryItemClickAction(onCategorySelect, category, onDismiss), null, if (isSelected) selectedFocusRequester else null, composer, 384, 16)
                if (isTraceInProgress()) traceEventEnd()
            } else composer.skipToGroupEnd()
        }
    }
}
