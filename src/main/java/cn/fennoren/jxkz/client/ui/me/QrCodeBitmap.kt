/*
 * Encodes a string as a QR code bitmap with ZXing and shows it in Compose. The composable keeps
 * one bitmap per content string and draws nothing when encoding gives null.
 */
package cn.fennoren.jxkz.client.ui.me

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * 将内容编码为二维码位图；内容为空白或编码失败时返回 null。
 */
fun encodeQrBitmap(content: String, sizePx: Int = 512): Bitmap? {
    if (content.isBlank()) return null
    return runCatching {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        // The writer scales the module grid to a full sizePx by sizePx matrix, so every matrix
        // cell maps to exactly one bitmap pixel below. The MARGIN hint keeps the quiet zone to one
        // module.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val fg = 0xFF111827.toInt()
        val bg = 0xFFFFFFFF.toInt()
        for (y in 0 until sizePx) {
            for (x in 0 until sizePx) {
                // The matrix is indexed column first as [x, y]. Set cells get the dark fg color
                // and all others get opaque white.
                bmp.setPixel(x, y, if (matrix[x, y]) fg else bg)
            }
        }
        bmp
    }.getOrNull()
}

@Composable
fun PaymentQrImage(
    content: String,
    size: Dp = 200.dp,
) {
    // Keyed on content, so the 512 px bitmap is re-encoded only when the string changes. The size
    // parameter only scales the drawn image.
    val bitmap = remember(content) {
        encodeQrBitmap(content)
    }
    // Blank content or a failed encode leaves this composable empty, with no placeholder.
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "支付二维码",
            modifier = Modifier.size(size),
        )
    }
}
