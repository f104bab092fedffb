/*
 * Renders a byte as two lowercase hex digits, so -1 becomes ff.
 */
package com.calnevan.desktop

private object HexByte : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
