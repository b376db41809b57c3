package cn.fennoren.jxkz.client.me

import cn.fennoren.jxkz.client.testing.AppTest
import org.junit.Test
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
class ZzProbeTest : AppTest() {
    @Test fun a() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Unconfined) { container.sessionStore.session.collect { println("PROBE session ${it.isLoggedIn} ${it.userName} ${it.serverUrl} ${it.displayName}") } }
        signIn()
        repeat(40) { settle(100); Thread.sleep(100) }
        ShadowLog.getLogs().filter { it.tag.contains("APK") || it.tag.contains("JXKZ") }.forEach { println("PROBE log ${it.tag} ${it.msg} ${it.throwable}") }
        println("PROBE toast " + ShadowToast.getTextOfLatestToast())
        println("PROBE started " + shadowOf(app).nextStartedActivity)
    }
}
