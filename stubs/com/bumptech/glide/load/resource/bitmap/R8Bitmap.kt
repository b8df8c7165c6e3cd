// Stand-ins for Glide's image header reader and its end-of-file error (java.io.EOFException)
package com.bumptech.glide.load.resource.bitmap

interface b_2 {
    fun l(): Short
    fun d(): Int
    fun skip(byteCount: Long): Long
    fun o(length: Int, byteArray: ByteArray): Int
}
typealias `DefaultImageHeaderParser$Reader$EndOfFileException` = java.io.EOFException
