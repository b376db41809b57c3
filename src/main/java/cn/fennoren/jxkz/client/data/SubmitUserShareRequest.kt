/*
 * Bundles a shared note's source id, title, categories, summary, tags and HTML content.
 */
package cn.fennoren.jxkz.client.data

data class SubmitUserShareRequest(
    val sourceNoteId: String,
    val shareTitle: String,
    val deviceCategory: String,
    val contentCategory: String,
    val summary: String,
    val tags: List<String> = emptyList(),
    val contentHtml: String
)
