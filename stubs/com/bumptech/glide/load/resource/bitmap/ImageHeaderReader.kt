// Stand-ins for Glide's image header reader, which Glide keeps private, and its end-of-file
// error (java.io.EOFException)
package com.bumptech.glide.load.resource.bitmap

interface ImageHeaderReader {
    fun getUInt8(): Short
    fun getUInt16(): Int
    fun skip(byteCount: Long): Long
    fun read(length: Int, byteArray: ByteArray): Int
}
typealias `DefaultImageHeaderParser$Reader$EndOfFileException` = java.io.EOFException
