package iraq.max.pro.ui.components

import kotlin.jvm.internal.Lambda

/**
 * Identity mapping of the track Int; output always equals input.
 */
private object IdentityInt16 : Lambda<Int>(1), (Int) -> Int {
    override fun invoke(track: Int) = track
}
