package cn.fennoren.jxkz.client.ui.preview

/**
 * Used by ClientFilePreview. It is separate from PreviewKindHint.
 */
internal enum class PreviewKind { Pdf, BoardLite, Text, Unsupported }
