/*
 * Returns the given Int unchanged; private to this file.
 */
package iraq.max.pro.ui.components

private object IdentityInt15 : (Int) -> Int {
    override fun invoke(track: Int) = track
}
