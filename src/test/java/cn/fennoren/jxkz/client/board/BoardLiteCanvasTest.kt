/*
 * Opens a seeded board file after sign-in and drives the board canvas with raw MotionEvents sent
 * to the activity's decor view. The canvas exposes a text of the form "板图 · side · view · N 焊盘".
 * The tests use it both to find the canvas bounds and as a summary of what is drawn. Tap positions
 * are given in board units from the centre and turned into pixels with a fit-to-canvas scale, so a
 * test can aim at a pad by its board coordinates.
 */
package cn.fennoren.jxkz.client.board

import android.os.SystemClock
import android.view.MotionEvent
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.client.ui.preview.PreviewFileRef
import cn.fennoren.jxkz.stub.BoardToolsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BoardLiteCanvasTest : AppTest() {
    /**
     * The file id and name of the seeded GenCAD board used by most tests.
     */
    private val board = PreviewFileRef("bf-1001", "A2337-820-02020.cad")

    private fun openBoard(file: PreviewFileRef = board) {
        signIn()
        container.openPreview(file)
        // substring is needed because the rest of the header changes with side, view and pad
        // count.
        waitFor("板图 ·", substring = true)
    }

    private fun drawn(): String = texts().first { it.startsWith("板图 ·") }

    /** Taps the canvas [dx], [dy] board units (the seeded board is 100 × 80) from its centre. */
    private fun tapBoard(dx: Float = 0f, dy: Float = 0f) {
        val b = nodes("板图 ·", substring = true).first().boundsInWindow
        // k is pixels per board unit when the board fits the canvas with a 5% margin. Example: a
        // 1000 × 800 px canvas gives min(10, 10) × 0.95 = 9.5.
        val k = 0.95f * minOf(b.width / 100f, b.height / 80f)
        // dy is negated, so a positive dy moves the touch up on screen.
        touchBoard(dx * k, -dy * k)
    }

    /** Touches the canvas [px] and [py] pixels from its centre, after moving there [steps] pixels an event. */
    private fun touchBoard(px: Float, py: Float, steps: Int = 0) {
        val c = nodes("板图 ·", substring = true).first().boundsInWindow.center
        val root = controller!!.get().window.decorView
        val t = SystemClock.uptimeMillis()
        // With steps, the press starts at the centre and the moves walk out to the target. With no
        // steps, the press lands on the target, which makes a tap.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x + (if (steps > 0) 0f else px), c.y + py, 0))
        for (i in 1..steps) {
            // Move i is at px × i / steps, 10 ms after the previous one. Example: 60 steps over 60
            // px is 1 px per event.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, MotionEvent.ACTION_MOVE, c.x + px * i / steps, c.y + py, 0))
        }
        // The release comes 30 ms after the last move, at the target.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * steps + 30, MotionEvent.ACTION_UP, c.x + px, c.y + py, 0))
        settle()
    }

    @Test
    fun tapOnAPadHighlightsItsNetAndListsItsPartsPins() {
        openBoard()
        // The centre of the 100 × 80 board is (50, 40), where pin 9 of U7000 sits on GND.
        tapBoard()
        waitFor("U7000.9 · 网络：GND")
        assertTrue(has("U7000 · 9 脚"))
        assertTrue(listOf("PPBUS_G3H", "SPI_CLK", "PP1V8_S2").all { has(it) })
        // Tapping a net in the part's pin list selects that pin, and the "网络" view then lists
        // every pin on the net.
        click("SPI_CLK")
        waitFor("U7000.3 · 网络：SPI_CLK")
        click("网络")
        waitFor("SPI_CLK · 2 脚")
        assertTrue(has("R7001.2  SPI_CLK"))
    }

    @Test
    fun searchStepsThroughItsHits() {
        openBoard()
        // There are two "搜索" nodes; the last one is the board's.
        click("搜索", index = nodes("搜索").size - 1) // the board's, above the library's
        type("搜索元件/网络", "R700")
        // Before the first step the counter reads 0 of 6 hits; "下一个" moves to hit 1.
        waitFor("0/6")
        click("下一个")
        waitFor("1/6")
        assertTrue(has("R7001.1"))
        click("下一个")
        waitFor("R7002.1")
        click("上一个")
        waitFor("R7001.1")
        // Picking a result row jumps straight to its position, here hit 3.
        click("元件 · R7003")
        waitFor("3/6")
        assertTrue(has("R7003.1"))
        // A new query replaces the hit list, and the next step lands on its first hit.
        type("搜索元件/网络", "SPI")
        click("下一个")
        waitFor("U7000.3 · 网络：SPI_CLK")
    }

    @Test
    fun aSlowDragMovesTheBoardAndIsNoTap() {
        openBoard()
        // 60 moves of 1 px, each under the 8 px click slop: the board follows once 8 px are passed.
        touchBoard(60f, 0f, steps = 60)
        // The drag selected nothing.
        assertFalse(has("U7000.9 · 网络：GND"))
        // The board followed the drag only after the 8 px slop, so it moved 60 − 8 = 52 px. A tap
        // 52 px right of the centre lands on the centre pad again.
        touchBoard(52f, 0f)
        waitFor("U7000.9 · 网络：GND")
    }

    @Test
    fun mirrorAndSideChangeWhatIsDrawn() {
        openBoard()
        // The header counts pads on the shown side: 31 on A plus 6 on B makes the 37 shown for
        // both sides.
        assertEquals("板图 · 双面 · 正视 · 37 焊盘", drawn())
        click("双面")
        assertEquals("板图 · A面 · 正视 · 31 焊盘", drawn())
        click("A面")
        assertEquals("板图 · B面 · 镜像 · 6 焊盘", drawn())
        click("B面")
        click("镜像")
        assertEquals("板图 · 双面 · 镜像 · 37 焊盘", drawn())
        // Mirrored, J1 (x 90, on the right) is drawn on the left.
        tapBoard(dx = -40f, dy = -2f)
        // Centre x 50 − 40 = 10 is where x 90 lands once mirrored.
        waitFor("J1.2 · 网络：SPI_MOSI")
    }

    @Test
    fun timingLoadsAndNextPrevMoveTheSelection() {
        openBoard()
        click("时序")
        click("载入时序")
        // Loading puts the selection on the first of the 3 timing points.
        waitFor("L7020.1 · 网络：PPBUS_G3H")
        assertTrue(has("A2337 上电时序 · 3 点"))
        click("下一点")
        waitFor("U7000.2 · 网络：PP3V3_S2")
        click("下一点")
        click("下一点")
        // Three steps from point 1 end on point 3, not back on point 1, so stepping stops at the
        // last point instead of wrapping.
        waitFor("U7000.5 · 网络：PP1V8_S2")
        click("上一点")
        waitFor("U7000.2 · 网络：PP3V3_S2")
        // Tapping a numbered entry selects that point directly.
        click("1. PPBUS_G3H")
        waitFor("L7020.1 · 网络：PPBUS_G3H")
    }

    @Test
    fun repairCasesSheetListsTheSeededCasesAndOpensTheirLinks() {
        openBoard()
        click("维修案例")
        // Two of the seeded cases are listed; the pending case is left out.
        waitFor("共 2 条（点标题打开链接）")
        assertTrue(has("A2337 掉电：PP3V3_S2 偏低"))
        assertFalse(has("A2337 待审案例"))
        click("A2337 不开机：PPBUS_G3H 短路")
        // The tapped title starts an activity whose data is the case's link.
        assertEquals("https://cases.example/rc-2001", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun repairCasesWithoutIdsAndWithOneTitleAreAllListed() {
        // Every case loses its id and gets the same title. Both still show, so the list keys
        // neither on id nor on title.
        server.state.area("boardtools") { BoardToolsStore(it) }.cases.forEach { it.remove("id"); it.addProperty("title", "同名案例") }
        openBoard()
        click("维修案例")
        waitFor("共 2 条（点标题打开链接）")
        assertEquals(2, nodes("同名案例").size)
    }

    @Test
    fun tvwBoardArrivingWithALocateQuerySelectsItsFirstHit() {
        // A locate query on arrival selects its first hit without any tap.
        openBoard(PreviewFileRef("bf-1002", "820-00165.tvw", locateQuery = "U8100", locateSeq = 1L))
        waitFor("U8100 · 16 脚")
        assertTrue(drawn().endsWith("222 焊盘"))
    }

    @Test
    fun jumpToPdfOpensTheSessionsPdfWithTheSelectedNet() {
        signIn()
        // fileKind 4 marks the PDF. It is opened first, so it is already in the session when the
        // board's "转到PDF" looks for it.
        container.openPreview(PreviewFileRef("bf-1003", "A2337-schematic.pdf", fileKind = 4))
        container.openPreview(board)
        waitFor("板图 ·", substring = true)
        tapBoard()
        waitFor("U7000.9 · 网络：GND")
        click("转到PDF")
        val active = container.previewSession.value.active!!
        // The PDF tab becomes active and carries the selected net as its locate query.
        assertEquals("bf-1003" to "GND", active.id to active.locateQuery)
    }
}
