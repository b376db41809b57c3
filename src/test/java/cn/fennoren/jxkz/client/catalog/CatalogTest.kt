/*
 * Signs in and drives the catalog screens through AppTest's text-based helpers. It browses down a
 * category path to one brand's models and opens a file into the preview session. It also searches,
 * covering both the hit count and the empty case, and checks the message shown once the server can
 * no longer be reached.
 */
package cn.fennoren.jxkz.client.catalog

import cn.fennoren.jxkz.client.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogTest : AppTest() {
    @Test
    fun browseToABrandsFilesAndOpenOne() {
        signIn()
        waitFor("资料库 · 8 个文件")
        // Each name is waited for before it is clicked, so the tap lands only after that level's
        // list has loaded.
        listOf("电脑", "笔记本", "笔记本主板", "Apple", "MacBook Air A2337").forEach { waitFor(it); click(it) }
        waitFor("A2337-820-02020.cad")
        click("←")
        waitFor("MacBook Pro A2338")
        click("MacBook Pro A2338")
        waitFor("A2338-820-02098.txt")
        click("A2338-820-02098.txt")
        val session = container.previewSession.value
        assertEquals("bf-1005", session.activeId)
        assertEquals("A2338-820-02098.txt", session.active?.originalFileName)
    }

    @Test
    fun searchListsEveryHitOrSaysThereIsNone() {
        signIn()
        type("搜索", "cd3217")
        waitFor("共 2 条（上限 100）")
        waitFor("820-00165.tvw")
        assertTrue(texts().toString(), has("A2338-820-02098.txt"))
        type("搜索", "不存在的型号")
        waitFor("无匹配结果")
        assertTrue(!has("820-00165.tvw"))
    }

    @Test
    fun aFailedRequestShowsWhyInWords() {
        signIn()
        waitFor("电脑")
        server.stop()
        click("刷新")
        waitFor("无法连接服务器，请检查网络或服务器地址")
    }
}
