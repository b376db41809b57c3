package cn.fennoren.jxkz.client.testing

import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import cn.fennoren.jxkz.client.ClientApplication
import cn.fennoren.jxkz.client.MainActivity
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.dataStore
import cn.fennoren.jxkz.stub.StubServer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Base of the app's tests: a fresh stand-in server per test, the real ClientApplication and
 * MainActivity under Robolectric, and a few ways to read and drive the Compose screen through its
 * semantics (text, clicks, text input), the way a user would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    var controller: ActivityController<MainActivity>? = null
    val app: ClientApplication get() = ClientApplication.instance
    val container: AppContainer get() = app.container

    @Before
    fun startServer() {
        freshComposeDispatchers()
        server = StubServer(0).start()
        // DataStore outlives one test in this JVM: start every test signed out.
        runBlocking {
            app.dataStore.edit { it.clear() }
            container.sessionStore.restore()
        }
    }

    @After
    fun stopServer() {
        controller?.pause()?.stop()?.destroy()
        // Runs what is still queued while the looper lives, so no Compose dispatch is lost with it.
        settle()
        server.stop()
    }

    /**
     * Compose's UI dispatchers keep the Choreographer of the first test in this JVM, and Robolectric
     * makes a new one per test: without this, later tests get no frames, so nothing recomposes
     * (robolectric/robolectric#9043).
     */
    private fun freshComposeDispatchers() {
        for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
            ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
            ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
            ReflectionHelpers.setField(context[MonotonicFrameClock]!!, "choreographer", Choreographer.getInstance())
        }
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return controller!!.get()
    }

    /** Runs the main looper, frames included, for [ms] of its clock. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(ms: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            looper.idleFor(Duration.ofMillis(16))
            // Compose lays out again when it draws, and nothing draws here: lay out as the frame would.
            roots().forEach { it.measureAndLayoutForTest() }
            left -= 16
        }
        looper.idle()
    }

    /** Settles until [cond] holds, letting background threads (network) run; fails after [timeoutMs]. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle(32)
            if (runCatching(cond).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(15)
        }
    }

    // ---- semantics ----

    private fun roots(): List<ViewRootForTest> = synchronized(Roots) { Roots.all.filter { it.view.isAttachedToWindow } }

    fun allNodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    fun SemanticsNode.textValues(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text on screen (texts, field contents, content descriptions). */
    fun texts(): List<String> = allNodes().flatMap { it.textValues() }

    fun nodes(text: String, substring: Boolean = false): List<SemanticsNode> = allNodes().filter { n ->
        n.textValues().any { if (substring) it.contains(text) else it == text }
    }

    fun has(text: String, substring: Boolean = false): Boolean = nodes(text, substring).isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        waitUntil("\"$text\"", timeoutMs) { has(text, substring) }

    /** Clicks the first node showing [text], or its nearest clickable ancestor, once it is enabled (as a user would). */
    fun click(text: String, substring: Boolean = false, index: Int = 0) {
        var action: (() -> Boolean)? = null
        waitUntil("enabled \"$text\"") {
            var n: SemanticsNode? = nodes(text, substring).getOrNull(index)
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            action = n?.takeIf { SemanticsProperties.Disabled !in it.config }?.config?.getOrNull(SemanticsActions.OnClick)?.action
            action != null
        }
        action!!.invoke()
        settle()
    }

    /** The editable fields on screen, in order. */
    fun fields(): List<SemanticsNode> = allNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }

    /** Types [value] into the field whose label, placeholder or own text is [label]. */
    fun type(label: String, value: String) {
        val field = fields().firstOrNull { f ->
            fun within(n: SemanticsNode): Boolean = n.textValues().any { it == label } || n.children.any(::within)
            within(f)
        } ?: throw AssertionError("no field \"$label\": ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Signs in through LoginScreen against the stand-in server and waits for the bottom tabs. */
    fun signIn(user: String = "tech01", password: String = "repair123") {
        if (controller == null) launch()
        showServerField()
        type("服务地址", server.url)
        type("账号", user)
        type("密码", password)
        click("登录")
        waitFor("我的")
    }

    /** Taps the 晶芯科智 title until the server-address field shows. */
    fun showServerField() {
        repeat(5) { tap("晶芯科智") }
        waitFor("服务地址")
    }

    /** A real touch (down, up) on the first node showing [text], for gestures without click semantics. */
    fun tap(text: String) {
        val (root, node) = roots().firstNotNullOfOrNull { r ->
            fun find(n: SemanticsNode): SemanticsNode? = n.takeIf { text in it.textValues() } ?: n.children.firstNotNullOfOrNull(::find)
            find(r.semanticsOwner.unmergedRootSemanticsNode)?.let { r to it }
        } ?: throw AssertionError("no \"$text\" on screen: ${texts()}")
        val at = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.x, at.y, 0))
        }
        settle()
    }

    private object Roots {
        val all = mutableListOf<ViewRootForTest>()
        init {
            ViewRootForTest.onViewCreatedCallback = { root -> synchronized(Roots) { all += root } }
        }
    }

    init { Roots }
}
