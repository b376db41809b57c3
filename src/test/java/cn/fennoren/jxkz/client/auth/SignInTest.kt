/*
 * Drives the app's sign-in flow end to end through the UI: launch, type into labelled fields,
 * click by text and wait for text. The server in these tests is in-process, and its session state
 * is changed directly to provoke failures. Persistence is checked by building a second
 * AppContainer on the same application and restoring from storage, which acts as a restart.
 */
package cn.fennoren.jxkz.client.auth

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.SessionState
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Helpers such as launch, signIn, type, click, waitFor, server and container come from AppTest.
 */
class SignInTest : AppTest() {
    /** What a new AppContainer (the app after a restart) restores from storage. */
    private fun restored(): SessionState = AppContainer(app).sessionStore.also { runBlocking { it.restore() } }.session.value

    /**
     * This runs after every test, including tests that never installed the key store; removing an
     * absent provider does nothing.
     */
    @After
    fun removeKeyStore() = FakeAndroidKeyStore.remove()

    @Test
    fun appStartsOnTheLoginScreen() {
        launch()
        waitFor("登录")
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndAnAdministratorIsRefused() {
        launch()
        showServerField()
        type("服务地址", server.url)
        type("账号", "tech01")
        type("密码", "wrong")
        click("登录")
        waitFor("用户名或密码错误")
        type("账号", "admin")
        type("密码", "admin789")
        click("登录")
        waitFor("管理员请使用管理端 App")
        assertFalse(container.sessionStore.session.value.isLoggedIn)
    }

    @Test
    fun signInShowsTheAnnouncementAndTabsAndSurvivesARestart() {
        signIn()
        waitFor("会员开通与使用须知")
        click("知道了")
        waitFor("目录")
        // This is the state after a restart: login flag, user name, server URL and token must all
        // match the live session.
        val session = restored()
        assertEquals(listOf(true, "tech01", server.url), listOf(session.isLoggedIn, session.userName, session.serverUrl))
        assertEquals(container.sessionStore.session.value.token, session.token)
    }

    @Test
    fun theSignatureAppContainerSendsIsTheOneTheStandInChecks() {
        // The first search shows that a correctly signed request is accepted.
        signIn()
        runBlocking { assertTrue(container.api().search("主板 供电").success) }
        // single() needs exactly one server session. Replacing that session's signing key makes
        // the client's next signature fail verification on the server.
        server.state.sessions.values.single().signingKey = ByteArray(32)
        val refused = runBlocking { runCatching { container.api().search("主板 供电") }.exceptionOrNull() }
        // The exception is mapped to the message a user would see.
        assertEquals("请求签名校验失败", NetworkFormatter.apiErrorMessage(refused!!))
    }

    @Test
    fun a401EndsTheSessionAndShowsTheLoginScreen() {
        signIn()
        // Dropping every server session makes the next request get a 401. Opening the "留言" tab
        // issues such a request.
        server.state.sessions.clear()
        click("留言")
        waitFor("登录")
        // The stored session may be cleared after the login screen shows, so this polls instead of
        // asserting once.
        waitUntil("the stored session cleared") { !restored().isLoggedIn }
    }

    @Test
    fun signOutFromMeKeepsTheRememberedAccountAndPassword() {
        // Installed before launch, so encrypted preferences can create their master key when the
        // remember option is used.
        FakeAndroidKeyStore.install()
        launch()
        showServerField()
        type("服务地址", server.url)
        type("账号", "tech01")
        type("密码", "repair123")
        // The remember checkbox is found as the first node with a toggleable state, and its click
        // action is invoked directly.
        allNodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
        click("登录")
        waitFor("我的")
        click("我的")
        click("退出登录")
        waitFor("登录")
        waitFor("tech01")
        // The password field shows one bullet per character: "repair123" has 9 characters and
        // shows 9 bullets.
        waitFor("repair123".replace(Regex("."), "\u2022"))
        assertEquals(listOf(false, "tech01", "repair123"), restored().let { listOf(it.isLoggedIn, it.rememberedUserName, it.rememberedPassword) })
    }
}
