/*
 * Keeps a ref only if it has non-whitespace text and differs from "___".
 */
package cn.fennoren.jxkz.client.ui.preview

internal object BoardLiteCanvasHighlightRefsFilter : (String) -> Boolean {
    override fun invoke(ref: String) = ref.isNotBlank() && ref != "___"
}
