package cn.fennoren.jxkz.client.ui.preview

/**
 * File-private. It is separate from PreviewKindHint.
 */
private enum class PreviewKind { Pdf, BoardLite, Text, Unsupported }
