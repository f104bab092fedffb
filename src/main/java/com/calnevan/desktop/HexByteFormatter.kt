/*
 * Formats a byte as two lowercase hex digits; Formatter treats a negative Byte as unsigned, so -1
 * gives "ff".
 */
package com.calnevan.desktop

private object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
