package cn.fennoren.jxkz.client.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.client.ui.preview.PreviewFileRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The seeded PDF in the preview: its pages, a search stepping to page 2, a tap's selection and the jumps to and from the board. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfPagesScrollerTest : AppTest() {
    private val pdf = PreviewFileRef("bf-1003", "A2337-schematic.pdf", 4)
    private val board = PreviewFileRef("bf-1001", "A2337-820-02020.cad", 1)

    private fun pageBox(n: Int) = nodes("PDF 第 $n 页").single().boundsInWindow

    private fun openPdf() {
        container.openPreview(pdf)
        waitFor("PDF 第 2 页")
    }

    /** Waits until page 2 starts within the upper half of where page 1 stood at [top]. */
    private fun waitPageTwoAt(top: Float) =
        waitUntil("page 2 scrolled up") { pageBox(2).top < top + pageBox(2).height / 2 }

    @Test
    fun pagesRenderAndASearchStepsToTheWordOnPageTwo() {
        signIn()
        openPdf()
        // Page 1 on screen holds the white page and its dark text.
        val view = controller!!.get().window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val box = pageBox(1)
        val pixels = (box.left.toInt() until box.right.toInt()).flatMap { x ->
            (box.top.toInt() until minOf(box.bottom.toInt(), view.height)).map { y -> shot.getPixel(x, y) and 0xFF }
        }
        assertTrue(pixels.count { it > 240 } > pixels.size / 2 && pixels.any { it < 100 })
        click("搜索", index = nodes("搜索").lastIndex)
        type("搜索 PDF 文字", "usbc")
        waitFor("第2页 · PPVBUS_USBC")
        val top = pageBox(1).top
        click("第2页 · PPVBUS_USBC")
        waitPageTwoAt(top)
    }

    @Test
    fun aTappedWordJumpsToTheBoardAndTheBoardsLocateComesBack() {
        signIn()
        container.openPreview(board)
        settle()
        openPdf()
        // U7700's middle on page 1 is near (119, 96) in page units, on a page 400 wide.
        val box = pageBox(1)
        tap(box.left + 119f * box.width / 400f, box.top + 96f * box.width / 400f)
        waitUntil("U7700 in the search") { fields().any { "U7700" in it.textValues() } }
        val top = pageBox(1).top

        click("跳到板书")
        val active = container.previewSession.value.active!!
        assertEquals(board.id, active.id)
        assertEquals("U7700", active.locateQuery)

        container.openCrossJump(pdf, "r3160", board.id)
        waitFor("第2页 · R3160")
        waitPageTwoAt(top)
    }

    private fun tap(x: Float, y: Float) {
        val view = controller!!.get().window.decorView
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        settle(50)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }
}
