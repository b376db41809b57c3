package cn.fennoren.jxkz.client.scratchboard

import android.graphics.Bitmap
import android.graphics.Canvas
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.client.ui.preview.PreviewFileRef
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScratchBoardTest : AppTest() {
    private fun shot(name: String) {
        val root = controller!!.get().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("/tmp/board-gen/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test
    fun scratch() {
        signIn()
        click("知道了")
        container.openPreview(PreviewFileRef("bf-1001", "A2337-820-02020.cad"))
        waitFor("板图 ·", substring = true, timeoutMs = 30000)
        shot("gencad")
        click("双面"); click("A面")
        shot("gencad-b")
        container.openPreview(PreviewFileRef("bf-1002", "820-00165.tvw", locateQuery = "PPBUS_G3H", locateSeq = 5))
        waitFor("222 焊盘", substring = true, timeoutMs = 30000)
        waitFor("网络：PPBUS_G3H", substring = true)
        shot("tvw")
    }
}
