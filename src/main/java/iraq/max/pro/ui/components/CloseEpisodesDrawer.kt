package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class CloseEpisodesDrawer(
    private val showEpisodesDrawer: MutableState<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Only hides the episodes drawer; nothing else changes state here.
        showEpisodesDrawer.value = false
    }
}
