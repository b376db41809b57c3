/*
 * Formats a token as its first 12 characters, then "@", then its width with no decimals; for
 * example, width 41.6 gives "@42".
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken

internal object ClientFilePreviewTextTokenFormatter : (PdfTextToken) -> CharSequence {
    override fun invoke(token: PdfTextToken) = "${token.text.take(12)}@${"%.0f".format(token.width)}"
}
