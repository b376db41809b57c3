package cn.fennoren.jxkz.client.parts

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.stub.PartsStore
import org.junit.Assert.assertTrue
import org.junit.Test

class MePartsPageTest : AppTest() {

    private fun openParts() {
        signIn()
        click("我的")
        click("我的元件库")
        waitFor("个人库 · 共 0 条 · 预警 0")
    }

    @Test
    fun personalPartIsCreatedEditedDrawnBelowMinimumAndDeleted() {
        openParts()
        click("新增")
        type("型号", "AMS1117-3.3")
        type("数量", "3")
        type("安全库存", "2")
        click("创建")
        waitFor("个人库 · 共 1 条 · 预警 0")
        waitFor("AMS1117-3.3  ·  芯片")

        click("编辑")
        waitFor("编辑元件")
        type("货架", "C-7")
        click("保存")
        waitFor("库存 3（低储 2） · 货架 C-7")

        // 同步 and 扣减 each take one off: 3 → 2 is still at the minimum, 2 → 1 is below it.
        click("同步")
        waitFor("库存 2（低储 2） · 货架 C-7")
        waitFor("个人库 · 共 1 条 · 预警 0")
        click("扣减")
        waitFor("个人库 · 共 1 条 · 预警 1")
        waitFor("库存 1（低储 2） ⚠ · 货架 C-7")

        click("删除")
        waitFor("个人库 · 共 0 条 · 预警 0")
        assertTrue(!has("AMS1117-3.3  ·  芯片"))
    }

    @Test
    fun newTeamIsSelectedAndTakesAPart() {
        openParts()
        click("公司库")
        waitFor("公司库「维修一部」· 1 条 · 成员 2")
        click("+ 公司库")
        type("名称", "二号仓")
        click("创建")
        waitFor("公司库「二号仓」· 0 条 · 成员 1")

        click("新增")
        type("型号", "SY8089")
        click("创建")
        waitFor("公司库「二号仓」· 1 条 · 成员 1")
        waitFor("SY8089  ·  芯片")
        waitFor("二号仓(1)")
        assertTrue(!has("删除"))
    }

    @Test
    fun aReloadAnsweredAfterTheLibraryChangedIsDropped() {
        openParts()
        click("公司库")
        waitFor("公司库「维修一部」· 1 条 · 成员 2")
        // Picking the team reloads once more: let that reload end before the store is held.
        waitUntil("enabled \"刷新\"") {
            val button = generateSequence(nodes("刷新").firstOrNull()) { it.parent }
                .firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
            button != null && SemanticsProperties.Disabled !in button.config
        }
        // The server holds both: the company reload's team list, then the personal library's list.
        synchronized(server.state.area("parts") { PartsStore(it) }) {
            click("刷新")
            click("个人库")
        }
        waitFor("个人库 · 共 0 条 · 预警 0")
        // Time for the company reload to go on to the team's parts, were it not dropped.
        repeat(30) { settle(32); Thread.sleep(30) }
        assertTrue(has("个人库 · 共 0 条 · 预警 0"))
    }

    @Test
    fun partNumberOver120CharactersIsKeptOutAndStockCannotGoBelowZero() {
        openParts()
        click("新增")
        type("型号", "R".repeat(121))
        assertTrue(!has("R".repeat(121)))
        type("型号", "R".repeat(120))
        waitFor("R".repeat(120))
        type("数量", "0")
        click("创建")
        waitFor("R".repeat(120) + "  ·  芯片")

        click("同步")
        waitFor("库存不足，当前 0")
        waitFor("库存 0", substring = true)
    }
}
