/*
 * Checks the board parsers directly, with no app or UI: a seeded GenCAD resource and synthetic TVW
 * bytes are written to temp files and read with parseBoardLiteDoc. The tvw builder writes
 * little-endian 32-bit ints and length-prefixed strings, so each test can choose the part count.
 * Results are checked through part, pad, net and outline counts, pad coordinates and radius, and,
 * when parsing fails, lastTvwError.
 */
package cn.fennoren.jxkz.client.board

import cn.fennoren.jxkz.client.ui.board.BoardLiteSide
import cn.fennoren.jxkz.client.ui.board.lastTvwError
import cn.fennoren.jxkz.client.ui.board.parseBoardLiteDoc
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BoardParsersTest {
    /**
     * The temp file name ends with the given suffix, so the extension is kept, and the file is
     * deleted when the JVM exits.
     */
    private fun file(name: String, bytes: ByteArray) =
        File.createTempFile("board", name).apply { writeBytes(bytes); deleteOnExit() }

    @Test
    fun seededGenCadBoardHasItsPartsPadsNetsAndOutline() {
        val bytes = javaClass.getResourceAsStream("/seed/files/board-gencad.cad")!!.readBytes()
        val doc = parseBoardLiteDoc(file(".cad", bytes))
        assertEquals(14, doc.parts.size)
        assertEquals(37, doc.pads.size)
        assertEquals(4, doc.outline.size)
        // Pads with an empty net are left out, and the remaining net names are counted once each:
        // 9 distinct nets.
        assertEquals(9, doc.pads.map { it.net }.filter { it.isNotEmpty() }.toSet().size)
        val center = doc.pads.single { it.ref == "U7000" && it.pinName == "9" }
        assertEquals(listOf(50f, 40f, "GND"), listOf(center.x, center.y, center.net))
        assertEquals(setOf("R7005", "R7006", "C7010"), doc.parts.filter { it.side == BoardLiteSide.Bottom }.map { it.ref }.toSet())
        // A rotated part turns its pin offsets: R7002's pins at ±1.5 along x end up along y.
        assertEquals(listOf(28.5f, 31.5f), doc.pads.filter { it.ref == "R7002" }.map { it.y }.sorted())
    }

    @Test
    fun tvwBoardIsReadFromAHundredPartsOnAndNotBelow() {
        // Each of the 100 parts has two pads, so 200 pads.
        val doc = parseBoardLiteDoc(file(".tvw", tvw(100)))
        assertEquals(100, doc.parts.size)
        assertEquals(200, doc.pads.size)
        val r1 = doc.pads.filter { it.ref == "R1" }
        assertEquals(listOf("1" to "NET2", "2" to "GND"), r1.map { it.pinName to it.net })
        // R1's pads are written at x = 100 + 0 and 100 + 40, both at y 100. Pad 1 uses net index
        // 2, which is NET2, after GND at index 0.
        assertEquals(listOf(100f to 100f, 140f to 100f), r1.map { it.x to it.y })
        // One pad size for the whole board: 0.28 of the closest pitch (40).
        assertTrue(doc.pads.all { it.radius == 11.2f })

        // With 99 parts the same layout yields no geometry, and the parser records why.
        assertFalse(parseBoardLiteDoc(file(".tvw", tvw(99))).hasGeometry)
        assertTrue(lastTvwError!!.startsWith("parts section not found"))
    }

    /** A one-layer TVW board: [parts] two-pad parts R0.. in a row, pad 1 of Ri on NET(i+1), pad 2 on GND. */
    private fun tvw(parts: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Each int is written least significant byte first. Example: 258 becomes the bytes 02 01
        // 00 00.
        fun u32(vararg v: Int) = v.forEach { x -> repeat(4) { out.write(x ushr (8 * it) and 0xff) } }
        // The length is a single byte, so this only fits strings under 256 bytes. Characters equal
        // bytes only for ASCII.
        fun str(s: String) { out.write(s.length); out.write(s.toByteArray()) }
        str("TVW"); u32(0); repeat(6) { str("") }; u32(0, 0, 0, 1)
        u32(2, 0, 0); str("TOP"); str(""); str(""); u32(0, 0, 0)
        // parts × 2 is the pad count that the pad records below must match.
        u32(11, 1, 0, 0, 0, 0, 0, 1, 0, 0, parts * 2, 0)
        // Each pad record holds x = i × 100 + pin × 40, a 0, y = 100 and a net index: i + 1 for
        // pin 0 and 0 (GND) for pin 1. Three more bytes follow.
        for (i in 0 until parts) for (pin in 0..1) { u32(i * 100 + pin * 40, 0, 100, if (pin == 0) i + 1 else 0); out.write(byteArrayOf(1, 0, 0)) }
        repeat(15) { u32(0) }
        // parts + 1 net names follow: GND, then NET1 to NETparts.
        u32(0, 0, 0, 0, parts + 1, 0)
        str("GND"); for (i in 1..parts) str("NET$i")
        u32(parts, 0)
        for (i in 0 until parts) {
            // The first four numbers span x from i × 100 − 10 to i × 100 + 50 and y from 90 to
            // 110, which covers both pads at y 100.
            str("R$i"); u32(i * 100 - 10, 90, i * 100 + 50, 110, i * 100 + 20, 100, 0, 0, 0, 0, 0)
            out.write(0); repeat(4) { str("") }
            // Each part lists two pins, named "1" and "2".
            u32(2, 0, 0, i * 16, 0, 0); str("1"); u32(0, i * 16 + 8, 0, 0); str("2"); u32(0)
        }
        // The bytes go to the parser through file(), which gives the temp file a .tvw name.
        return out.toByteArray()
    }
}
