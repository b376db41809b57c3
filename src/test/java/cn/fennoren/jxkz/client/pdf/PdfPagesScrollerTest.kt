package cn.fennoren.jxkz.client.pdf

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsNode
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.client.ui.preview.PreviewFileRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The seeded PDF in the preview: its pages, the search stepping to page 2, a tap's selection and the jump to the board. */
//@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfPagesScrollerTest : AppTest() {
    private val pdf = PreviewFileRef("bf-1003", "A2337-schematic.pdf", 4)
    private val board = PreviewFileRef("bf-1001", "A2337-820-02020.cad", 1)

    private fun page(n: Int): SemanticsNode = nodes("PDF 第 $n 页").single()

    private fun openPdf() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        container.openPreview(pdf)
        runCatching { waitFor("PDF 第 2 页", timeoutMs = 5000) }.onFailure { val v = controller!!.get().window.decorView; println("DBG layoutRequested=${v.isLayoutRequested} attached=${v.isAttachedToWindow} w=${v.width} resumed=${controller!!.get().lifecycle.currentState}"); v.requestLayout(); settle(500); println("DBG after: ${page(1).boundsInWindow}") ; allNodes().forEach { n -> println("NODE ${n.id} ${n.boundsInWindow} ${n.textValues()} ${n.config}") }; throw it }
    }

    /** True once page 2's top has come up to where page 1's top was. */
    private fun pageTwoAt(top: Float) = has("PDF 第 2 页") && page(2).boundsInWindow.top <= top + 1f

    @Test
    fun pagesRenderAndASearchStepsToTheWordOnPageTwo() {
        signIn()
        openPdf()
        val firstTop = page(1).boundsInWindow.top
        assertTrue(page(2).boundsInWindow.top > firstTop)
        click("搜索")
        type("搜索 PDF 文字", "usbc")
        waitFor("第2页 · PPVBUS_USBC")
        click("第2页 · PPVBUS_USBC")
        waitUntil("page 2 at the top") { pageTwoAt(nodes("PDF 第", substring = true).minOf { it.boundsInWindow.top } - 0f) && !has("PDF 第 1 页") }
    }

    @Test
    fun aTappedWordJumpsToTheBoardAndTheBoardsLocateComesBack() {
        signIn()
        container.openPreview(board)
        settle()
        openPdf()
        // A tap on U7700 (page units 400 x 300) selects it and fills the search.
        val box = page(1).boundsInWindow
        val scale = box.width / 400f
        tap(box.left + 104f * scale, box.top + 96f * scale)
        waitUntil("U7700 in the search") { fields().any { f -> f.textValues().contains("U7700") } }

        click("跳到板书")
        val active = container.previewSession.value.active!!
        assertEquals(board.id, active.id)
        assertEquals("U7700", active.locateQuery)

        container.openCrossJump(pdf, "r3160", board.id)
        waitUntil("the located hit on page 2") { has("第2页 · R3160") && !has("PDF 第 1 页") }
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
