/*
 * Builds an item key from position, kind and label. For example, index 3 gives "3-" followed by
 * kind, "-" and label, so two hits with the same kind and label still get distinct keys.
 */
package cn.fennoren.jxkz.client.ui.preview

internal object BoardSearchHitsPanelLabel : (Int, BoardLiteCanvasSearchHit) -> Any {
    override fun invoke(i: Int, h: BoardLiteCanvasSearchHit): Any = "$i-${h.kind}-${h.label}"
}
