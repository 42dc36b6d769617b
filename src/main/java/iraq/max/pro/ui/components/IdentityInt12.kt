package iraq.max.pro.ui.components

import kotlin.jvm.internal.Lambda

/**
 * Returns the track value unchanged; any Int, negatives included, passes through.
 */
private object IdentityInt12 : Lambda<Int>(1), (Int) -> Int {
    override fun invoke(track: Int) = track
}
