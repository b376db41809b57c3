package cn.fennoren.jxkz.client.data

/** 笔记与帖子正文：纯文本（编辑框）与 HTML（服务端存储）互转。 */
object NoteHtmlCodec {
    /** Each line becomes one paragraph, with &, <, > and quotes escaped. */
    fun plainToHtml(plain: String): String =
        plain.replace("\r\n", "\n").split("\n").joinToString("") { line ->
            "<p>" + line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;") + "</p>"
        }

    /** Line breaks and block ends become newlines, other tags are dropped, entities decoded. */
    fun htmlToPlain(html: String?): String =
        html.orEmpty()
            .replace(Regex("(?i)<br\\s*/?>|</(p|div|li|h[1-6])>"), "\n")
            .replace(Regex("<[^>]*>"), "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
            .trimEnd('\n')
}
