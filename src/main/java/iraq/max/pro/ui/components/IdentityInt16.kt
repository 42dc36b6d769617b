/*
 * Returns its Int argument as is; visible only in this file.
 */
package iraq.max.pro.ui.components

private object IdentityInt16 : (Int) -> Int {
    override fun invoke(track: Int) = track
}
