/*
 * Labels a PDF text token with its own text, returned unchanged.
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken

internal object JumpToBoardLabel : (PdfTextToken) -> CharSequence {
    override fun invoke(token: PdfTextToken): CharSequence = token.text
}
