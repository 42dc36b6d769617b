/*
 * Returns the given Int unchanged; private to this file.
 */
package iraq.max.pro.ui.components

private object IdentityInt12 : (Int) -> Int {
    override fun invoke(track: Int) = track
}
