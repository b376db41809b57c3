/*
 * Reads little-endian values in sequence from a byte array, moving pos past each field; seek and
 * skip move the cursor directly.
 */
package cn.fennoren.jxkz.client.ui.board

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** TVW 数据的小端读取器。 */
internal class TvwReader(private val data: ByteArray) {
    var pos = 0
    fun u8(): Int = data[pos++].toInt().and(0xFF)
    fun bool8(): Boolean = u8() != 0
    fun i32(): Int {
        val b = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.LITTLE_ENDIAN)
        pos += 4; return b.int
    }
    fun u32(): UInt {
        val b = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.LITTLE_ENDIAN)
        pos += 4; return b.int.toUInt()
    }
    /** vec2i：i32 x, i32 y（共 8 字节），返回 (x, y) */
    fun vec2(): Pair<Int, Int> = Pair(i32(), i32())
    fun pStr(): String {
        val len = u8()
        // A zero length, or one running past the end, returns an empty string; the length byte
        // stays consumed.
        if (len <= 0 || pos + len > data.size) return ""
        val s = String(data, pos, len, Charsets.US_ASCII); pos += len; return s
    }
    fun seek(p: Int) { pos = p }
    fun skip(n: Int) { pos += n }
}
