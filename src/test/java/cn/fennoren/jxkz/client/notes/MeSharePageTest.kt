/*
 * Tests the learning centre under 我的. It filters the seeded approved posts by category and by
 * keyword, and keeps the other list buttons disabled while one list request is held. A draft is
 * saved, updated and submitted, then shows as pending under 我的帖子. A post with no title or no body
 * is refused before it is sent.
 */
package cn.fennoren.jxkz.client.notes

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.stub.LearningStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// Tall enough that every row of the lists is composed.
@Config(qualifiers = "w400dp-h1400dp")
class MeSharePageTest : AppTest() {

    // Seeded: three approved posts (维修技巧, 电路原理, 工具使用) and tech01's own pending one.
    private fun openLearning() {
        signIn()
        click("我的")
        click("学习中心")
        // Waiting for three public posts makes each test begin with the seeded list loaded.
        waitFor("公开帖子 3 篇（点开可看全文）")
    }

    @Test
    fun browsingCategoriesAndAKeywordSearchFindTheSeededPosts() {
        openLearning()
        assertTrue(has("笔记本不开机的五步排查") && has("Buck 电路原理入门") && has("热风枪温度怎么调"))
        // Only the three approved posts are public, and this title is not one of them.
        assertFalse(has("显卡花屏一例"))

        click("工具使用")
        waitFor("公开帖子 1 篇（点开可看全文）")
        assertFalse(has("Buck 电路原理入门"))
        click("全部")
        waitFor("公开帖子 3 篇（点开可看全文）")

        type("搜索", "电感")
        // Two nodes read 搜索; the one at index 1 is clicked to run the keyword search.
        click("搜索", index = 1)
        waitFor("公开帖子 1 篇（点开可看全文）")
        click("Buck 电路原理入门")
        waitFor("查看：Buck 电路原理入门")
        assertTrue(has("上管导通时电感储能。"))
    }

    @Test
    fun whileAListLoadsNoOtherListCanBeAskedFor() {
        openLearning()
        // Climbs from the text to the nearest ancestor that has a click action, and counts it
        // enabled only when that node lacks Disabled; text with no clickable ancestor counts as
        // disabled.
        fun enabled(text: String): Boolean {
            var n = nodes(text).firstOrNull()
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            return n != null && SemanticsProperties.Disabled !in n.config
        }
        // The server holds the category's list until the block ends.
        synchronized(server.state.area("learning") { LearningStore(it) }) {
            click("工具使用")
            // While the held request is outstanding, none of these four may be enabled.
            assertFalse(listOf("全部", "电路原理", "我的帖子", "发表新帖").any(::enabled))
        }
        waitFor("公开帖子 1 篇（点开可看全文）")
        // Once the list has arrived, the buttons are usable again.
        assertTrue(enabled("我的帖子"))
    }

    @Test
    fun draftIsSavedUpdatedAndSubmittedAndShowsInMineWithItsStatus() {
        openLearning()
        click("发表新帖")
        type("标题", "主板短路查找")
        click("保存草稿")
        waitFor("更新草稿")
        click("我的帖子")
        waitFor("我的帖子 2 篇（含草稿/待审）")
        assertTrue(has("草稿"))

        click("发表新帖")
        type("正文", "先断电测对地阻值")
        click("更新草稿")
        waitFor("草稿已保存")
        click("提交审核")
        // Submitting switches to 我的帖子, which then lists both pending posts.
        waitUntil("two pending posts") { nodes("待审").size == 2 }
        // The draft label is gone because the draft became a pending post.
        assertFalse(has("草稿"))
        click("主板短路查找")
        waitFor("查看：主板短路查找")
        assertTrue(has("先断电测对地阻值"))
    }

    @Test
    fun emptyTitleOrEmptyContentIsRefusedBeforeAnyRequest() {
        openLearning()
        click("发表新帖")
        type("正文", "只有正文")
        click("提交审核")
        waitFor("标题不能为空")
        click("保存草稿")
        assertTrue(has("标题不能为空"))

        click("新建")
        waitFor("已清空")
        type("标题", "只有标题")
        click("提交审核")
        waitFor("请填写正文或摘要")
        click("我的帖子")
        // Only the seeded pending post is listed, which shows that neither refused attempt reached
        // the server.
        waitFor("我的帖子 1 篇（含草稿/待审）")
    }
}
