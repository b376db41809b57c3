/*
 * Coarse preview categories that decide which screen orientation the preview requests.
 */
package cn.fennoren.jxkz.client.ui.preview

/** 预览对象粗分类，用于 [PreviewImmersive.applySmartOrientation]。 */
internal enum class PreviewKindHint {
    Board, Pdf, Text, Other,
}
