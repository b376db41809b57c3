/*
 * Drives the notes page under 我的 against the server's notes area. A plain-text note is created,
 * edited and read back at V2. A save on an out-of-date version is refused while the local edit
 * stays in place, and a blank folder name is refused by the client. The tests also cover renaming
 * and deleting, and sharing a note for review and then cancelling the share.
 */
package cn.fennoren.jxkz.client.notes

import cn.fennoren.jxkz.client.data.SaveUserNoteRequest
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.stub.NotesStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// Tall enough that every row of the lists is composed.
@Config(qualifiers = "w400dp-h1400dp")
class MeNotesPageTest : AppTest() {

    // tech01's seeded tree: folder 主板维修 (note 开机无反应排查), then note 常用工具清单 (V1).
    private fun openNotes() {
        // Waiting for the count of two notes makes each test start only after the seeded tree has
        // loaded.
        signIn()
        click("我的")
        click("我的笔记")
        waitFor("笔记 2 篇")
    }

    /**
     * The body field is found by this full label, so any change to the label text breaks every
     * typing step that uses it.
     */
    private val bodyLabel = "正文（纯文本；与 PC 共用同一站点笔记接口）"

    @Test
    fun noteIsCreatedEditedSavedAndReadBackAfterReopening() {
        openNotes()
        click("新建笔记")
        type("标题", "电源时序")
        type(bodyLabel, "先量 3V\n再量 5V")
        click("保存")
        waitFor("已创建并保存")
        assertTrue(has("先量 3V\n再量 5V"))

        click("编辑")
        // Angle brackets, an ampersand and a blank line check that the body survives the save and
        // the reload exactly as written.
        type(bodyLabel, "先量 <3V> & 5V\n\n最后量 1.05V")
        click("保存")
        waitFor("已保存 V2")

        click("返回列表")
        click("刷新")
        waitFor("笔记 3 篇")
        // After the new note there are three 查看 buttons; index 2 picks the third, which the next
        // wait shows is the note just created.
        click("查看", index = 2)
        waitFor("查看：电源时序")
        assertTrue(has("先量 <3V> & 5V\n\n最后量 1.05V"))
        assertTrue(has("版本 V2", substring = true))
    }

    @Test
    fun saveOnAStaleVersionShowsTheRefusalAndCheckShowsTheLatest() {
        openNotes()
        click("查看", index = 1)
        waitFor("查看：常用工具清单")
        click("编辑")
        // Saved elsewhere meanwhile: the server's version moves on to 2.
        runBlocking { container.api().saveUserNote("note-2", SaveUserNoteRequest("常用工具清单", "<p>别处</p>", 1)) }
        type(bodyLabel, "本机改动")
        click("保存")
        waitFor("笔记已在别处修改（当前 V2），请重新打开后再保存")
        // The refused edit stays in the editor, so the local change is not lost.
        assertTrue(has("本机改动"))

        click("取消")
        click("检查版本")
        waitFor("最新版本 V2")
    }

    @Test
    fun blankFolderNameIsRefusedBeforeAnyRequest() {
        openNotes()
        click("新建文件夹")
        type("文件夹名称", "   ")
        click("创建")
        // The server's own refusal reads 名称不能为空.
        waitFor("文件夹名不能为空")

        type("文件夹名称", "电源板")
        click("创建")
        waitFor("已创建文件夹")
        assertTrue(has("▸ 电源板"))
    }

    @Test
    fun renameAndDeleteShowInTheTree() {
        openNotes()
        click("查看", index = 1)
        waitFor("查看：常用工具清单")
        click("重命名")
        type("新名称", "工具与耗材")
        click("保存")
        waitFor("查看：工具与耗材")
        click("返回列表")
        click("刷新")
        waitFor("笔记 2 篇")
        assertTrue(has("工具与耗材"))
        assertFalse(has("常用工具清单"))

        click("查看", index = 1)
        waitFor("查看：工具与耗材")
        click("删除")
        waitFor("已删除（回收站）")
        assertFalse(has("工具与耗材"))
        assertTrue(has("开机无反应排查"))
    }

    @Test
    fun noteIsSharedForReviewThenTheShareIsCancelled() {
        openNotes()
        click("查看")
        waitFor("查看：开机无反应排查")
        click("分享")
        waitFor("分享到社区")
        click("提交审核")
        waitFor("已提交分享审核")
        assertFalse(has("分享到社区"))
        // The plain-text body goes out as HTML again, a paragraph a line.
        val share = server.state.area("notes") { NotesStore(it) }.shares.single()
        assertEquals("<p>先量主供电 19V。</p><p>再查待机 3V/5V。</p>", share.contentHtml)

        click("取消分享")
        waitFor("已取消该笔记分享")
        click("取消分享")
        waitFor("该笔记没有审核中的分享")
    }
}
