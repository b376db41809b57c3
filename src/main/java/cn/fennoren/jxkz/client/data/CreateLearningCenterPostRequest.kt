/*
 * Request carrying a new learning center post's four required text fields.
 */
package cn.fennoren.jxkz.client.data

data class CreateLearningCenterPostRequest(
    val title: String,
    val category: String,
    val summary: String,
    val contentHtml: String
)
