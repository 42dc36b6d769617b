package iraq.max.pro.ui.components

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class CloseChannelDrawer(
    private val showChannelDrawer: MutableState<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Only hides the drawer; playback and other overlay state stay untouched.
        showChannelDrawer.value = false
    }
}
