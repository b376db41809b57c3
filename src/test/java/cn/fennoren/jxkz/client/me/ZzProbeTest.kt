package cn.fennoren.jxkz.client.me

import cn.fennoren.jxkz.client.testing.AppTest
import org.junit.Test

class ZzProbeTest : AppTest() {
    private fun probe() {
        launch()
        val all = allNodes()
        println("PROBE roots=${all.filter { it.parent == null }.map { it.children.size }} title=" + nodes("晶芯科智").map { it.boundsInRoot })
        repeat(5) { tap("晶芯科智") }
        settle(500)
        println("PROBE after: " + texts())
    }
    @Test fun a() {
        signIn()
        click("我的")
        click("会员与激活")
        waitFor("普通会员·月卡")
        println("PROBE a ok")
    }
    @Test fun b() = probe()
}
