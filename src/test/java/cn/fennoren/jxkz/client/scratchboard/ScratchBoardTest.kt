package cn.fennoren.jxkz.client.scratchboard

import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.client.ui.preview.PreviewFileRef
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class ScratchBoardTest : AppTest() {
    @Test
    fun scratch() {
        ShadowLog.stream = System.out
        signIn()
        container.openPreview(PreviewFileRef("bf-1001", "A2337-820-02020.cad"))
        runCatching { waitFor("板图 ·", substring = true, timeoutMs = 20000) }
        println("TEXTS " + texts())
        allNodes().forEach { println("NODE " + it.id + " " + it.boundsInWindow + " " + it.config) }
    }
}
