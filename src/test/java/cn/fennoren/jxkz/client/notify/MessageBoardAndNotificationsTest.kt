/*
 * Covers the message board and the unread-notification flow. A post under 20 characters is refused
 * and leaves no server record, while a longer one is listed with its number and with the status
 * the server later gives it. The two seeded unread items drive the badge down to zero as they are
 * marked read, and the system notification's tap intent reopens the notify tab.
 */
package cn.fennoren.jxkz.client.notify

import android.app.NotificationManager
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.stub.MessageStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen: Robolectric's default one leaves the lists below the forms no room.
@Config(qualifiers = "w411dp-h891dp")
class MessageBoardAndNotificationsTest : AppTest() {
    /**
     * Reads the poller's current unread count, which the badge waits below compare with what is on
     * screen.
     */
    private val unread get() = container.unreadNotifyPoller.unreadCount.value

    @Test
    fun aPostIsSentAndListedAndATooShortOneIsRefusedBeforeAnyRequest() {
        signIn()
        click("留言")
        waitFor("暂无留言。提交后可在此查看状态。")
        type("正文", "0123456789")
        type("QQ 号或联系方式（必填）", "QQ 12345678")
        click("提交")
        waitFor("请至少写 20 字。")
        assertTrue(server.state.area("messages") { MessageStore(it) }.posts.isEmpty())
        // The body field is found here by the ten digits it already holds.
        type("0123456789", "主板上电后无显示，风扇转一下就停，求排查思路。")
        click("提交")
        waitFor("#LY000001", substring = true)
        server.state.area("messages") { MessageStore(it) }.posts.single().status = "已回复"
        click("刷新列表")
        waitFor("[已回复] 主板上电后无显示，风扇转一下就停，求排查思路。", substring = true)
    }

    @Test
    fun theSeededUnreadCountReachesTheBadgeAndMarkReadBringsItToZero() {
        signIn()
        waitFor("2")
        click("通知")
        waitFor("未读 2 条。")
        waitFor("标为已读")
        click("标为已读")
        waitFor("未读 1 条。")
        waitUntil("badge 1") { unread == 1 && has("1") }
        click("全部已读")
        waitFor("暂无未读通知。")
        waitUntil("badge gone") { unread == 0 && !has("1") }
    }

    @Test
    fun theUnreadNotificationOpensTheNotifyTabWhenTapped() {
        signIn()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil("a system notification") { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals("您有 2 条未读通知", shadowOf(posted).contentText)
        // Delivers the notification's saved intent to the running activity as a new intent, as a
        // tap on the notification would.
        controller!!.newIntent(shadowOf(posted.contentIntent).savedIntent)
        waitFor("全部已读")
    }
}
