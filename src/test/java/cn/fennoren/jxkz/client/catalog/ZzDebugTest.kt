package cn.fennoren.jxkz.client.catalog

import android.os.Looper
import cn.fennoren.jxkz.client.testing.AppTest
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ZzDebugTest : AppTest() {
    private fun dump(tag: String) {
        val a = controller!!.get()
        val d = a.window.decorView
        val vri = d.javaClass.getMethod("getViewRootImpl").invoke(d)
        val f = vri?.javaClass?.getDeclaredField("mTraversalScheduled")?.apply { isAccessible = true }
        System.err.println("DBG $tag layoutRequested=${d.isLayoutRequested} traversalScheduled=${f?.get(vri)} queue=${shadowOf(Looper.getMainLooper()).isIdle} next=${shadowOf(Looper.getMainLooper()).nextScheduledTaskTime} clock=${android.os.SystemClock.uptimeMillis()}")
        allNodes().filter { it.textValues().any { t -> t.isNotEmpty() } }.forEach { n -> System.err.println("DBG   ${n.textValues()} placed=${n.layoutInfo.isPlaced}") }
    }

    @Test
    fun b() {
        launch()
        repeat(5) { tap("晶芯科智") }
        settle(500)
        dump("after taps")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        dump("after 2s")
        val d = controller!!.get().window.decorView
        d.requestLayout()
        settle(100)
        dump("after requestLayout")
    }
}
