package cn.fennoren.jxkz.client.me

import cn.fennoren.jxkz.client.testing.AppTest
import org.junit.Test

class ZzProbeTest : AppTest() {
    private fun probe() {
        launch()
        val all = allNodes()
        println("PROBE nodes=${all.size} title=" + nodes("晶芯科智").map { it.boundsInRoot })
        repeat(5) { tap("晶芯科智") }
        settle(500)
        println("PROBE after: " + texts())
    }
    @Test fun a() { signIn(); println("PROBE signed " + texts()) }
    @Test fun b() = probe()
}
