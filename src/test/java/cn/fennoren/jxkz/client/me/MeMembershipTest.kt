/*
 * Walks the membership and asset pages. Creating an order shows a payment QR code that stays
 * pending across polls. An activation code typed with spaces, lowercase and punctuation is
 * normalised before redemption and then refused. Seeded codes are listed and copied to the
 * clipboard, and uploads show their review state, category, size and weight.
 */
package cn.fennoren.jxkz.client.me

import android.content.ClipboardManager
import android.content.Context
import cn.fennoren.jxkz.client.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MeMembershipTest : AppTest() {
    private fun openMe(page: String) {
        signIn()
        click("我的")
        click(page)
    }

    @Test
    fun orderShowsQrCodeAndStaysPendingWhilePolled() {
        openMe("会员与激活")
        waitFor("普通会员·月卡")
        click("高级会员·年卡")
        click("微信支付")
        click("立即开通")
        waitFor("支付二维码")
        assertTrue(has("订单已创建，请扫码支付"))
        // the page polls every 3 s; the billing stand-in never reports the order paid
        waitFor("订单待支付")
        assertTrue(has("支付二维码"))
        assertFalse(has("支付成功，会员权益已更新。"))
    }

    @Test
    fun redeemedCodeIsFilteredAndRefused() {
        openMe("会员与激活")
        waitFor("普通会员·月卡")
        // The field keeps letters, digits and hyphens and upper-cases them, so "jx7k 2m9q-4p1a!"
        // shows as JX7K2M9Q-4P1A.
        type("激活码", "jx7k 2m9q-4p1a!")
        assertTrue(has("JX7K2M9Q-4P1A"))
        click("立即兑换")
        waitFor("激活码无效或已被使用")
    }

    @Test
    fun assetsListSeededCodesCopiesAndActivates() {
        openMe("我的资产")
        waitFor("JX7K2M9Q4P1A")
        assertTrue(has("共 2 枚"))
        click("复制")
        waitFor("已复制激活码")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard must hold the code exactly as listed, with nothing added or reformatted.
        assertEquals("JX7K2M9Q4P1A", clipboard.primaryClip!!.getItemAt(0).text.toString())
        click("立即激活")
        waitFor("激活码无效或已被使用")
    }

    @Test
    fun uploadsShowReviewStatusAndSize() {
        openMe("我的上传")
        waitFor("iPhone13_主板点位图.pcb")
        assertTrue(has("已通过 · 手机 · 2021 · 5.0 MB"))
        assertTrue(has("贡献权重 1.25"))
        assertTrue(has("待审 · 笔记本 · 1.5 MB"))
    }
}
