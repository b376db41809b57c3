package cn.fennoren.jxkz.client.pdf

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfPageSize
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractResult
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractor
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stand-in server's seeded schematic.pdf through PdfTextExtractor, and the selection and hit rules. */
@RunWith(RobolectricTestRunner::class)
class PdfTextTest {
    private fun extractSeed(): PdfTextExtractResult {
        val file = File.createTempFile("schematic", ".pdf")
        javaClass.getResourceAsStream("/seed/files/schematic.pdf")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return PdfTextExtractor.extract(RuntimeEnvironment.getApplication(), file)
    }

    @Test
    fun seededPdfGivesItsWordsAndPageSizes() {
        val result = extractSeed()
        assertEquals(listOf(PdfPageSize(400f, 300f), PdfPageSize(400f, 300f)), result.pageSizes)
        val page1 = result.tokens.filter { it.pageIndex == 0 }.map { it.text }
        assertEquals(listOf("A2337", "Schematic", "PP3V3_S2", "U7700", "R7701", "PPBUS_G3H", "C7710", "L7720"), page1)
        assertEquals(listOf(1), result.tokens.filter { it.text == "PPVBUS_USBC" }.map { it.pageIndex })
        // Coordinates start at the top left: the title drawn 250 above the bottom has its baseline 50 from the top.
        val title = result.tokens.first { it.text == "A2337" }
        assertEquals(50f, title.top, 0.5f)
        assertTrue(title.bottom < title.top && title.left in 39f..41f)
    }

    @Test
    fun selectionAndHitRules() {
        val tokens = extractSeed().tokens
        val u7700 = tokens.first { it.text == "U7700" }

        assertEquals(listOf(0, 1), PdfTextExtractor.findHits(tokens, " pp3v3_s2 ").map { it.pageIndex })
        val across = PdfTextExtractor.findHits(tokens, "U7700 R7701").single()
        assertEquals(listOf("U7700", "R7701"), across.tokens.map { it.text })
        assertTrue(PdfTextExtractor.findHits(tokens, "  ").isEmpty())
        assertTrue(PdfTextExtractor.findHits(tokens, "USBC").all { it.pageIndex == 1 })

        assertEquals(listOf(u7700), PdfTextExtractor.selectTokenAt(tokens, 0, u7700.midX, u7700.midY))
        assertTrue(PdfTextExtractor.selectTokenAt(tokens, 0, 390f, 290f).isEmpty())
        // A tap on a line takes its close neighbours on the same baseline, not the lines above or below.
        assertEquals(
            "PP3V3_S2 U7700 R7701",
            PdfTextExtractor.joinedText(PdfTextExtractor.selectSegmentAt(tokens, 0, u7700.midX, u7700.midY)),
        )

        // A tap on the last of six close words stops at the wide gap after it.
        val row = (0..5).map { PdfTextToken(0, "W$it", it * 12f, 100f, it * 12f + 10f, 110f) } + PdfTextToken(0, "FAR", 200f, 100f, 230f, 110f)
        assertEquals("W4 W5", PdfTextExtractor.joinedText(PdfTextExtractor.selectSegmentAt(row, 0, row[5].midX, 105f)))
        // Words of one line are glued left to right, though the right one sits 1 lower.
        val glued = listOf(PdfTextToken(0, "UG", 10f, 100f, 30f, 110f), PdfTextToken(0, "#NX", 31f, 99f, 55f, 109f))
        assertEquals(listOf("UG", "#NX"), PdfTextExtractor.findHits(glued, "ug#nx").single().tokens.map { it.text })

        assertEquals("DIW", PdfTextExtractor.pickSearchQuery("DIW, 3D打印"))
        assertEquals("PP3V3_S2", PdfTextExtractor.pickSearchQuery("PP3V3_S2 U7700 R7701"))
        assertEquals("R7701", PdfTextExtractor.pickSearchQuery(" R7701 "))
        assertEquals("电源", PdfTextExtractor.pickSearchQuery("电源"))
    }
}
