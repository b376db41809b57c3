package cn.fennoren.jxkz.client.catalog

import cn.fennoren.jxkz.client.testing.AppTest
import org.junit.Test

class ZzDebugTest : AppTest() {
    private fun dump(tag: String) {
        val a = controller!!.get()
        System.err.println("DBG $tag decor=${a.window.decorView.width}x${a.window.decorView.height} attached=${a.window.decorView.isAttachedToWindow}")
        allNodes().forEach { n -> System.err.println("DBG   ${n.id} ${n.boundsInRoot} ${n.textValues()} layout=${n.layoutInfo.isPlaced} h=${n.size}") }
    }

    @Test
    fun a() {
        signIn()
        settle(2000)
        dump("after sign in")
    }

    @Test
    fun b() {
        launch()
        dump("launched")
        repeat(5) { tap("晶芯科智") }
        settle(500)
        dump("after taps")
    }
}
