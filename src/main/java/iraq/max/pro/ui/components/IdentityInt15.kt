package iraq.max.pro.ui.components

import kotlin.jvm.internal.Lambda

/**
 * Passes the track value through untouched, whatever Int it is.
 */
private object IdentityInt15 : Lambda<Int>(1), (Int) -> Int {
    override fun invoke(track: Int) = track
}
