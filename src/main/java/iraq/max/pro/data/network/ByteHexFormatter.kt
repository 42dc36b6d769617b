/*
 * Turns one byte into two lowercase hex digits, so 10 gives "0a".
 */
package iraq.max.pro.data.network

private val byteHexFormatter = { b: Byte -> "%02x".format(b) }
