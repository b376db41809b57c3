package cn.fennoren.jxkz.client.preview

import android.content.pm.ActivityInfo
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.client.ui.preview.PreviewFileRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientFilePreviewTest : AppTest() {
    private val text = PreviewFileRef("bf-1004", "维修说明.txt")
    private val board = PreviewFileRef("bf-1001", "A2337-820-02020.cad")
    private val textLine = "先量 PPBUS_G3H 是否 12.6V"

    private fun open(file: PreviewFileRef) {
        container.openPreview(file)
        // This only settles the looper, so callers use waitFor for content that arrives over the
        // network.
        settle()
    }

    /** Clicks the last node showing [label]: the sheet's row, above the tab strip and the bars. */
    private fun clickLast(label: String) = click(label, index = nodes(label).size - 1)

    /** Clicks 关闭 in the bar of [name]'s tab: the bar's title follows its button. */
    private fun closeTab(name: String) {
        val all = allNodes()
        // Finds the first node titled exactly [name] whose previous node is exactly 关闭; first
        // throws if no bar matches.
        val at = (1 until all.size).first { all[it].textValues() == listOf(name) && all[it - 1].textValues() == listOf("关闭") }
        // Gives the index among every 关闭 node. For bars [关闭, a.txt] and [关闭, name], at is 3 and
        // two 关闭 nodes come before it, so the index is 1.
        click("关闭", index = all.take(at).count { "关闭" in it.textValues() } - 1)
    }

    @Test
    fun twoFilesSwitchFromTheSheetAndCloseOne() {
        signIn()
        // Saved so the end of the test can check that closing the last preview restores it.
        val orientation = controller!!.get().requestedOrientation
        open(text)
        waitFor(textLine, substring = true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, controller!!.get().requestedOrientation)
        open(board)
        assertEquals(board.id, container.previewSession.value.activeId)

        click("文档")
        waitFor("已打开的文档（2）")
        clickLast(text.originalFileName!!)
        assertEquals(text.id, container.previewSession.value.activeId)
        assertFalse(has("已打开的文档（2）"))

        closeTab(text.originalFileName!!)
        assertEquals(listOf(board.id), container.previewSession.value.tabs.map { it.id })
        assertEquals(board.id, container.previewSession.value.activeId)
        // System Back closes the active preview.
        controller!!.get().onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(container.previewSession.value.tabs.isEmpty())
        assertEquals(orientation, controller!!.get().requestedOrientation)
    }

    @Test
    fun seventhFileEvictsTheOldestInactiveTab() {
        signIn()
        val files = (1..7).map { PreviewFileRef("missing-$it", "文件$it.txt") }
        files.take(6).forEach(::open)
        // Tabs 1 to 6 are open and tab 1 is active again, so tab 2 is the oldest inactive tab, and
        // the expected list drops only it.
        container.activatePreview(files[0].id)
        settle()
        open(files[6])
        assertEquals(
            listOf(1, 3, 4, 5, 6, 7).map { "missing-$it" },
            container.previewSession.value.tabs.map { it.id },
        )
        assertFalse(has("文件2.txt"))
        waitFor("打开失败", substring = true)
    }

    @Test
    fun textFileShowsItsTextAndOtherKindsSayTheyCannot() {
        signIn()
        open(text)
        waitFor(textLine, substring = true)
        click("横屏")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller!!.get().requestedOrientation)
        container.closeAllPreviews()
        // The id stays the same and only the name changes to .doc, and the test expects the
        // unsupported-kind message.
        open(text.copy(originalFileName = "维修说明.doc"))
        waitFor("暂不支持预览此类文件")
    }

    @Test
    fun browseForANewFileAndTheChipBringsTheTabsBack() {
        signIn()
        open(text)
        waitFor(textLine, substring = true)
        click("文档")
        clickLast("打开其它文件")
        assertTrue(container.previewBrowseMode.value)
        waitFor("返回已打开（1）")
        assertFalse(has(textLine, substring = true))
        click("返回已打开（1）")
        assertFalse(container.previewBrowseMode.value)
        waitFor(textLine, substring = true)
    }
}
