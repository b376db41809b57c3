/*
 * Exercises the account pages under 我的 and the Android update path. A saved display name must show
 * in the hub and come back from a new AppContainer's restored session, and a wrong old password is
 * refused. An update found by the check is downloaded into apk-updates and handed to the package
 * installer with a matching SHA-256, while a package whose expected hash differs is refused and
 * leaves no file behind.
 */
package cn.fennoren.jxkz.client.me

import cn.fennoren.jxkz.client.data.AndroidApkUpdater
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.stub.updatePackage
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MeAccountTest : AppTest() {
    /**
     * Signs in and opens one page of the 我的 tab by its label; the account-settings tests start
     * here.
     */
    private fun openMe(page: String) {
        signIn()
        click("我的")
        click(page)
    }

    @Test
    fun newDisplayNameShowsInHubAndSurvivesNewContainer() {
        openMe("账号设置")
        type("昵称", "王工")
        click("保存昵称")
        waitFor("昵称已更新")
        click("返回")
        waitFor("王工")
        // A second container sees only what the session store persisted, so this proves the name
        // reached storage and not just the screen state.
        val fresh = AppContainer(app)
        runBlocking { fresh.sessionStore.restore() }
        assertEquals("王工", fresh.sessionStore.session.value.displayName)
    }

    @Test
    fun wrongOldPasswordIsRefused() {
        openMe("账号设置")
        type("旧密码", "not-it")
        type("新密码", "abcd1234")
        type("确认新密码", "abcd1234")
        // Two nodes carry this text; index 1 selects the second one.
        click("修改密码", index = 1)
        waitFor("旧密码不正确")
    }

    @Test
    fun updateIsFoundDownloadedCheckedAndInstalled() {
        val started = shadowOf(app)
        // The shadow package manager reports that this app may request package installs, which the
        // install step checks before opening the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        signIn()
        // the automatic check after sign-in goes first: let it end, so the two do not share the file
        waitUntil("the automatic update") { started.peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast().orEmpty().startsWith("自动更新失败") }
        // Clears the activity started by the automatic update, so nextStartedActivity below is the
        // installer opened by this test's own click.
        started.clearNextStartedActivities()
        click("我的")
        click("检查更新")
        waitFor("发现安卓新版本 2.0.900（当前 2.0.868）")
        click("下载并安装 2.0.900")
        waitFor("已打开安装界面", substring = true)
        val installer = started.nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data!!.scheme)
        // The installer's content URI ends with the file name, which maps back to the cached APK
        // so its hash can be compared with the server's package.
        val apk = File(app.cacheDir, "apk-updates/" + installer.data!!.lastPathSegment)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(updatePackage(server.state).sha256, sha)
    }

    @Test
    fun packageWithOtherSha256IsRefused() {
        val api = container.apiForUrl(server.url)
        val check = runBlocking { AndroidApkUpdater.check(api) }
        assertTrue(check.hasUpdate)
        val error = runCatching {
            runBlocking { AndroidApkUpdater.downloadAndInstall(app, api, server.url, check.copy(sha256 = "0".repeat(64))) {} }
        }.exceptionOrNull()
        assertEquals("更新包校验失败（文件可能损坏），请重试或联系管理员", error?.message)
        // Besides the message, the mismatched download must not remain in the cache under its
        // versioned name.
        assertFalse(File(app.cacheDir, "apk-updates/jxkz-client-android_v2.0.900.apk").exists())
    }
}
