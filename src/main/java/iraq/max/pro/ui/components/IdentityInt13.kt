package iraq.max.pro.ui.components

import kotlin.jvm.internal.Lambda

/**
 * Returns its argument as is; no mapping or bounds check happens.
 */
private object IdentityInt13 : Lambda<Int>(1), (Int) -> Int {
    override fun invoke(track: Int) = track
}
