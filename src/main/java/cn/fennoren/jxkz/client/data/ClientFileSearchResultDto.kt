/*
 * Pairs an uploaded file with its match kind, match text and preview.
 */
package cn.fennoren.jxkz.client.data

data class ClientFileSearchResultDto(
    val file: ClientUploadedFileDto? = null,
    val matchKind: Int = 0,
    val matchText: String? = null,
    val previewText: String? = null,
)
