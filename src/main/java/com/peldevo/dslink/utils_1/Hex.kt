package com.peldevo.dslink.utils_1

object Hex {
    /**
     * "100203" gives the bytes 0x10 0x02 0x03; either letter case is read.
     */
    fun hexStringToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
