/*
 * Formats a byte as two lowercase hex digits, so -1 gives ff.
 */
package iraq.max.pro.data.network

internal object ByteToHex : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
