/*
 * Turns a PDF file into positioned text tokens with PdfBox-Android, then answers tap, drag and
 * search requests against that flat token list. extract loads the document and runs one
 * PDFTextStripper per page. It groups the stripper's character positions into tokens, each with a
 * page index and a left/bottom/right/top box, and it also records the media-box size of each
 * scanned page. selectTokenAt finds a seed token, selectSegmentAt grows it along one visual line,
 * and adjustSelectionHandle, expandSelectionByFingerX and expandSelection reshape an existing
 * selection. pickSearchQuery and findHits search the same tokens, and findHits also merges
 * neighbouring tokens that share a baseline.
 */
package cn.fennoren.jxkz.client.ui.preview.pdf

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.File
import kotlin.math.absoluteValue
import kotlin.math.hypot

/**
 * 用 PdfBox-Android 提取 PDF 各页的文字块（按字符边界聚合）。
 */
object PdfTextExtractor {

    @Volatile
    private var inited = false

    /**
     * Double-checked initialisation: the outer check skips the lock once initialised, and the
     * inner check stops two threads that both saw false from initialising twice. extract calls
     * this itself before loading.
     */
    fun ensureInit(context: Context) {
        if (inited) return
        synchronized(this) {
            if (!inited) {
                PDFBoxResourceLoader.init(context.applicationContext)
                inited = true
            }
        }
    }

    /**
     * 提取 [file] 的前 [maxPages] 页文字。[maxPages] 用于性能兜底。
     * 任一步骤抛出异常（密码保护 / 文件损坏 等），均返回空结果。
     */
    fun extract(context: Context, file: File, maxPages: Int = 40): PdfTextExtractResult {
        ensureInit(context)
        // runCatching wraps the load and every page, so an exception on any page discards the
        // tokens already gathered from earlier pages and yields the empty result.
        return runCatching {
            PDDocument.load(file).use { doc ->
                val tokens = ArrayList<PdfTextToken>(4096)
                val sizes = ArrayList<PdfPageSize>(maxPages)
                // The stripper counts pages from 1, while getPage and the stored pageIndex count
                // from 0; for a 100-page file with maxPages 40, pages 1..40 are scanned and stored
                // as indices 0..39.
                val pagesToScan = minOf(doc.numberOfPages, maxPages)

                for (i in 1..pagesToScan) {
                    val pdPage = doc.getPage(i - 1)
                    // absoluteValue keeps the stored page size non-negative whatever sign the box
                    // reports.
                    val box = pdPage.mediaBox
                    sizes.add(
                        PdfPageSize(
                            box.width.absoluteValue,
                            box.height.absoluteValue,
                        ),
                    )

                    // A fresh anonymous stripper is built for each page; its writeString closes
                    // over the shared tokens list and the loop's i, so every token records the
                    // page being stripped.
                    val stripper = object : PDFTextStripper() {
                        override fun writeString(text: String, textPositions: MutableList<TextPosition>) {
                            if (text.isBlank() || textPositions.isEmpty()) return
                            // Holds the TextPositions of the word being built; flushToken turns
                            // them into one PdfTextToken and replaces the list.
                            var token = ArrayList<TextPosition>(8)

                            fun flushToken() {
                                if (token.isEmpty()) return
                                var left = Float.POSITIVE_INFINITY
                                var right = Float.NEGATIVE_INFINITY
                                var bottom = Float.POSITIVE_INFINITY
                                var top = Float.NEGATIVE_INFINITY
                                val sb = StringBuilder(token.size)
                                for (tp in token) {
                                    val x = tp.xDirAdj
                                    val y = tp.yDirAdj
                                    val w = tp.widthDirAdj
                                    // Glyph height is the larger of heightDir and 72% of the font
                                    // size, floored at 3.5; heightDir 4 with a 10pt font gives
                                    // max(4, 7.2) = 7.2. The box then spans from y - h up to y.
                                    val h = maxOf(tp.heightDir, tp.fontSizeInPt * 0.72f).coerceAtLeast(3.5f)
                                    left = minOf(left, x)
                                    right = maxOf(right, x + w)
                                    bottom = minOf(bottom, y - h)
                                    top = maxOf(top, y)
                                    // A null unicode adds nothing, so a token can end up empty
                                    // after trim and is then dropped by the check below.
                                    sb.append(tp.unicode ?: "")
                                }
                                val tokenText = sb.toString().trim()
                                if (tokenText.isNotEmpty()) {
                                    tokens.add(
                                        PdfTextToken(
                                            i - 1,
                                            tokenText,
                                            left,
                                            bottom,
                                            right,
                                            top,
                                        ),
                                    )
                                }
                                token = ArrayList(8)
                            }

                            // Each position either joins the current token or first flushes it; a
                            // flush happens on whitespace, a wide gap, a line change or a
                            // digit-to-letter switch.
                            for (tp in textPositions) {
                                if (token.isNotEmpty()) {
                                    val prev = token.last()
                                    val prevRight = prev.xDirAdj + prev.widthDirAdj
                                    val gap = tp.xDirAdj - prevRight
                                    val avgFont = maxOf(prev.fontSizeInPt, 6f)
                                    // Allows vertical drift of up to 55% of the previous glyph's
                                    // font size, which is floored at 6pt; a 10pt glyph tolerates a
                                    // drift of 5.5.
                                    val sameLine = (tp.yDirAdj - prev.yDirAdj).absoluteValue <= avgFont * 0.55f
                                    val tpUnicode = tp.unicode ?: ""
                                    // A glyph that is blank or contains any whitespace forces a
                                    // break, even when it is close and on the same line.
                                    val explicitBreak = tpUnicode.isBlank() || tpUnicode.any { it.isWhitespace() }
                                    // 纯数字块后紧跟字母时断开（如 "3" + "D"）
                                    val digitBlock =
                                        token.all { (it.unicode ?: "").let { u -> u.isNotEmpty() && u.all(Char::isDigit) } } &&
                                            (prev.unicode?.lastOrNull()?.isDigit() == true) &&
                                            tpUnicode.firstOrNull()?.isLetter() == true
                                    // The horizontal gap may be at most 35% of that font size; at
                                    // 10pt, a gap above 3.5 starts a new token.
                                    val tight = gap <= avgFont * 0.35f
                                    if (explicitBreak || !tight || !sameLine || digitBlock) {
                                        flushToken()
                                        // A blank glyph that caused the break carries no text, so
                                        // the loop skips straight to the next position.
                                        if (explicitBreak && tpUnicode.isBlank()) continue
                                    }
                                }
                                val u = tp.unicode
                                // A glyph with visible characters is appended. A blank or null
                                // glyph flushes instead, so whitespace ends a word even when the
                                // checks above were skipped because the token was empty.
                                if (u != null && !u.isBlank() && u.any { !it.isWhitespace() }) {
                                    token.add(tp)
                                } else {
                                    flushToken()
                                }
                            }
                            // Tokens are never carried between writeString calls, so the pending
                            // one is flushed at the end of each chunk.
                            flushToken()
                        }
                    }.apply {
                        // Limiting the stripper to page i means writeString only sees this page's
                        // glyphs. The string that getText returns is ignored, because tokens are
                        // collected as a side effect.
                        startPage = i
                        endPage = i
                    }
                    stripper.getText(doc)
                }
                PdfTextExtractResult(tokens, sizes)
            }
        }.getOrElse {
            // 密码 / 损坏 / 不支持的 PDF：返回空结果
            PdfTextExtractResult(emptyList(), emptyList())
        }
    }

    /**
     * 在 [pageIndex]（0-based）页按页坐标 (pageX, pageY) 命中最近的一段文字。
     */
    fun selectTokenAt(
        tokens: List<PdfTextToken>,
        pageIndex: Int,
        pageX: Float,
        pageY: Float,
    ): List<PdfTextToken> {
        val onPage = tokens.filter { it.pageIndex == pageIndex }
        if (onPage.isEmpty()) return emptyList()

        fun distTo(t: PdfTextToken): Double =
            hypot((t.midX - pageX).toDouble(), (t.midY - pageY).toDouble())

        // Tokens whose box contains the point win. If none does, the token with the nearest
        // midpoint anywhere on the page is used.
        val containing = onPage.filter { pageX in it.left..it.right && pageY in it.bottom..it.top }
        val best = containing.minByOrNull(::distTo) ?: onPage.minByOrNull(::distTo)
        val bestToken = best ?: return emptyList()
        // Acceptance radius is the larger of 18 and 1.15 times the token's larger side; a 40×10
        // token accepts points within 46 units of its middle, and a 10×8 token within 18.
        val thresh = maxOf(18f, maxOf(bestToken.width, bestToken.height) * 1.15f)
        return if (distTo(bestToken).toFloat() <= thresh) listOf(bestToken) else emptyList()
    }

    /** 同一视觉行判定。 */
    fun sameBaseline(a: PdfTextToken, b: PdfTextToken): Boolean {
        // Midpoints may differ by 35% of the smaller height, where that height is at least 3 and
        // the tolerance at least 2; heights 10 and 12 give max(2, 3.5) = 3.5.
        val tol = maxOf(2f, minOf(a.height, b.height).coerceAtLeast(3f) * 0.35f)
        if ((a.midY - b.midY).absoluteValue > tol) return false
        val aHigh = maxOf(a.top, a.bottom)
        val aLow = minOf(a.top, a.bottom)
        val bHigh = maxOf(b.top, b.bottom)
        val bLow = minOf(b.top, b.bottom)
        // A negative overlap is a vertical gap between the boxes; a gap of up to 20% of the
        // smaller height still counts, which is 2 for height 10.
        val overlap = minOf(aHigh, bHigh) - maxOf(aLow, bLow)
        return overlap >= -minOf(a.height, b.height).coerceAtLeast(3f) * 0.2f
    }

    /**
     * Sorting by left makes neighbouring indices horizontal neighbours, which the expanders below
     * rely on.
     */
    private fun tokensOnVisualLine(tokens: List<PdfTextToken>, pageIndex: Int, anchor: PdfTextToken): List<PdfTextToken> =
        tokens.filter { it.pageIndex == pageIndex && sameBaseline(anchor, it) }.sortedBy { it.left }

    /**
     * 点选：以命中 token 为中心，沿**同一基线 + 紧邻 x 轴**向左右扩展，避免整行选区。
     * 点与点之间若有较大空隙则断开。
     */
    fun selectSegmentAt(
        tokens: List<PdfTextToken>,
        pageIndex: Int,
        pageX: Float,
        pageY: Float,
    ): List<PdfTextToken> {
        val seed = selectTokenAt(tokens, pageIndex, pageX, pageY)
        if (seed.isEmpty()) return emptyList()
        val center = seed.first()
        val line = tokensOnVisualLine(tokens, pageIndex, center)
        // Matches by identity first, then by equal left, right and text, in case the seed is an
        // equal but distinct object.
        val ci = line.indexOfFirst { it === center || (it.left == center.left && it.right == center.right && it.text == center.text) }
        if (ci < 0) return seed

        fun gapOk(a: PdfTextToken, b: PdfTextToken): Boolean {
            if (!sameBaseline(a, b)) return false
            val hGap = b.left - a.right
            // Neighbours join only if they share a baseline and the gap is at most 40% of the
            // larger height, floored at 6; at height 10 the limit is 4.
            val maxH = maxOf(a.height, b.height).coerceAtLeast(6f)
            return hGap <= maxH * 0.4f
        }

        var start = ci
        var end = ci
        // Walks outward from the center while each adjacent pair stays on the baseline and close
        // enough.
        while (start > 0 && gapOk(line[start - 1], line[start])) start--
        while (end < line.lastIndex && gapOk(line[end], line[end + 1])) end++

        // 单击：跨度过大时最多选中心前 1 个、后 3 个词
        val spanMax = 3
        // More than 4 tokens: keep the center, up to 3 connected tokens after it, and at most one
        // connected token before, so at most 5.
        if (end - start > spanMax) {
            // Example: center at index 5 with connected run 2..9 gives end - start = 7 > 3, so the
            // range becomes 5..8 and then widens left to 4..8.
            start = ci
            end = minOf(ci + spanMax, end)
            while (start > 0 && ci - start < 1 && gapOk(line[start - 1], line[start])) start--
        }

        return line.subList(start, end + 1).toList()
    }

    /**
     * 点选：等同于 [selectSegmentAt]，[pageHeightPts] 未使用。
     */
    fun selectLineAt(
        tokens: List<PdfTextToken>,
        pageIndex: Int,
        pageX: Float,
        pageY: Float,
        pageHeightPts: Float,
    ): List<PdfTextToken> = selectSegmentAt(tokens, pageIndex, pageX, pageY)

    /**
     * 扩大 / 缩小选区。[grow]=true 向两侧各多选一个 token；false 去掉末尾一个 token。
     */
    fun expandSelection(
        tokens: List<PdfTextToken>,
        pageIndex: Int,
        selected: List<PdfTextToken>,
        grow: Boolean,
    ): List<PdfTextToken> {
        if (selected.isEmpty()) return selected
        // Unlike the other selectors, this uses every token on the page sorted by left rather than
        // one visual line, so the added neighbours may come from other lines.
        val line = tokens.filter { it.pageIndex == pageIndex }.sortedBy { it.left }
        val minX = selected.minBy { it.left }
        val maxX = selected.maxBy { it.right }
        val si = line.indexOfFirst { it === minX || (it.left == minX.left && it.text == minX.text) }
        if (si < 0) return selected
        val eiRaw = line.indexOfLast { it === maxX || (it.left == maxX.left && it.text == maxX.text) }
        if (eiRaw < 0) return selected
        return if (grow) {
            val start = (si - 1).coerceAtLeast(0)
            val end = (eiRaw + 1).coerceAtMost(line.lastIndex)
            line.subList(start, end + 1).toList()
        } else {
            // Shrinking keeps indices si up to eiRaw - 1; a selection whose ends resolve to a
            // single index is returned unchanged.
            if (eiRaw <= si) selected else line.subList(si, eiRaw).toList()
        }
    }

    /**
     * Allows a gap of 1.2 times the larger height (floored at 6), three times looser than gapOk in
     * selectSegmentAt; at height 10 the limit is 12.
     */
    private fun handleGapOk(a: PdfTextToken, b: PdfTextToken): Boolean {
        val maxH = maxOf(a.height, b.height).coerceAtLeast(6f)
        return b.left - a.right <= maxH * 1.2f
    }

    /**
     * 拖动选区端点：按手指 X 在同一行上移动起点或终点，在较大空隙处截断，最多跨 8 个 token。
     */
    fun adjustSelectionHandle(
        tokens: List<PdfTextToken>,
        pageIndex: Int,
        selected: List<PdfTextToken>,
        movingStart: Boolean,
        pageX: Float,
        pageY: Float,
    ): List<PdfTextToken> {
        if (selected.isEmpty()) return selected
        // The working line is the visual line of the leftmost selected token.
        val anchorTok = selected.minBy { it.left }
        val line = tokensOnVisualLine(tokens, pageIndex, anchorTok)
        if (line.isEmpty()) return selected
        // The caught token is chosen by horizontal distance to the finger only.
        val catchTok = line.minByOrNull { (it.midX - pageX).absoluteValue } ?: return selected
        fun samePiece(a: PdfTextToken, b: PdfTextToken) =
            a.left == b.left && a.right == b.right && a.text == b.text
        // The current range ends are found by equal left, right and text against any selected
        // token.
        var curStart = line.indexOfFirst { t -> selected.any { samePiece(t, it) } }
        var curEnd = line.indexOfLast { t -> selected.any { samePiece(t, it) } }
        if (curStart < 0 || curEnd < 0) return selected
        val caught = line.indexOfFirst { samePiece(it, catchTok) }
        if (caught < 0) return selected
        var start = curStart
        var end = curEnd
        if (movingStart) {
            // Dragging the start past the end, or the end before the start, collapses the
            // selection to the caught token.
            when {
                caught <= end -> start = caught
                else -> {
                    end = caught
                    start = caught
                }
            }
        } else {
            when {
                caught >= start -> end = caught
                else -> {
                    end = caught
                    start = caught
                }
            }
        }
        if (movingStart) {
            // Drops tokens on the moved side that sit beyond a wide gap, until the range is
            // connected there or only one token remains.
            while (start < end && !handleGapOk(line[start], line[start + 1])) start++
        } else {
            while (end > start && !handleGapOk(line[end - 1], line[end])) end--
        }
        // The first remaining wide gap then cuts off the far side: moving the start pulls end back
        // to k, and moving the end pushes start to k + 1.
        var k = start
        while (k < end) {
            if (!handleGapOk(line[k], line[k + 1])) {
                if (movingStart) end = k else start = k + 1
                break
            }
            k++
        }
        // spanMax 7 caps the result at 8 tokens, trimmed on the side being dragged; moving the
        // start sets start = end - 7.
        val spanMax = 7
        if (end - start > spanMax) {
            if (movingStart) start = (end - spanMax).coerceAtLeast(0) else end = (start + spanMax).coerceAtMost(line.lastIndex)
        }
        return line.subList(start, end + 1).toList()
    }

    /** 按手指 X 调整选区范围：手指在选区中心左侧则移动起点，否则移动终点。 */
    fun expandSelectionByFingerX(
        tokens: List<PdfTextToken>,
        pageIndex: Int,
        anchor: List<PdfTextToken>,
        pageX: Float,
    ): List<PdfTextToken> {
        if (anchor.isEmpty()) return anchor
        // The finger is compared with the mean of the anchor tokens' midX values.
        val center = anchor.map { it.midX }.average()
        return adjustSelectionHandle(
            tokens = tokens,
            pageIndex = pageIndex,
            selected = anchor,
            movingStart = pageX < center,
            pageX = pageX,
            pageY = anchor.first().midY,
        )
    }

    /**
     * Tokens are joined with single spaces, and runs of whitespace inside token text are collapsed
     * too.
     */
    fun joinedText(selected: List<PdfTextToken>): String =
        selected.joinToString(" ") { it.text }.replace(Regex("\\s+"), " ").trim()

    /**
     * 将长选区中误判进检索的长串（如整句「DIW, 3D打印」）收敛为更短 token（如 DIW），
     * 避免整段 joinedText 在页内搜不到。
     */
    fun pickSearchQuery(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return t
        var bestLatin: String? = null
        var bestScore = Int.MIN_VALUE
        // Candidates are Latin-initial runs of letters, digits, _ and #, at least 2 characters
        // long. The score is the length, plus 100 for an underscore and 20 for a #. Ties keep the
        // earlier run because the comparison is strict. In "DIW, 3D打印" only "DIW" qualifies, since
        // "3D" starts with a digit and "D" alone is too short.
        for (m in Regex("[A-Za-z][A-Za-z0-9_#]*").findAll(t)) {
            val tok = m.value
            if (tok.length < 2) continue
            val score = tok.length + (if (tok.contains('_')) 100 else 0) + (if (tok.contains('#')) 20 else 0)
            if (score > bestScore) {
                bestLatin = tok
                bestScore = score
            }
        }
        // With no Latin candidate, the query is the first 48 characters of the trimmed text.
        if (bestLatin == null) return t.take(48)
        // Covers the basic CJK Unified Ideographs block only; hasSpace also counts the ideographic
        // space.
        val hasCjk = t.any { it.code in 0x4E00..0x9FFF }
        val hasSpace = t.any { it == ' ' || it == '　' }
        // The Latin run replaces the text only when the text mixes in CJK or spaces; a pure run
        // such as "UG#NX" is kept whole.
        return if (hasCjk || hasSpace) bestLatin.take(48) else t.take(48)
    }

    /**
     * 在已提取的 [tokens] 中查找包含 [query]（不区分大小写）的搜索结果。
     * 先匹配整 token，再按同一基线合并相邻 token（如 "UG" + "#NX" → "UG#NX"）。
     */
    fun findHits(
        tokens: List<PdfTextToken>,
        query: String,
        maxHits: Int = 200,
    ): List<PdfTextSearchHit> {
        val q = query.trim()
        if (q.isEmpty() || tokens.isEmpty()) return emptyList()
        // seen holds hitKey strings, so a range found by both passes, or twice in one pass, is
        // added once.
        val out = ArrayList<PdfTextSearchHit>(minOf(maxHits, 64))
        val seen = HashSet<String>(maxHits * 2)

        // Pass one matches each token on its own, in list order.
        for (t in tokens) {
            if (out.size >= maxHits) break
            if (t.text.contains(q, ignoreCase = true)) {
                addHit(out, maxHits, seen, t.pageIndex, listOf(t), t.text)
            }
        }

        val byPage = tokens.groupBy { it.pageIndex }
        for ((pageIndex, pageTokens) in byPage) {
            if (out.size >= maxHits) break
            // After sorting by midY and then left, a line is the run of consecutive tokens that
            // share a baseline with the run's first token, not with their neighbour.
            val sorted = pageTokens.sortedWith(compareBy({ it.midY }, { it.left }))
            var i = 0
            while (i < sorted.size && out.size < maxHits) {
                val first = sorted[i]
                var j = i + 1
                while (j < sorted.size && sameBaseline(first, sorted[j])) j++
                // Glued left to right: midY differs a little between tokens of one line.
                val line = sorted.subList(i, j).sortedBy { it.left }
                if (line.size > 1) {
                    // Only spans of 2 to 6 tokens are kept here, because single tokens were
                    // already covered in pass one.
                    val span = tightSpanContaining(line, q, maxWindow = 6)?.takeIf { it.size in 2..6 }
                    if (span != null) {
                        // The glued form is preferred as the snippet ("UG" + "#NX" → "UG#NX"), and
                        // the spaced form is used only when the glued one is blank.
                        val snippet = gluedText(span).ifBlank { joinedText(span) }
                        addHit(out, maxHits, seen, pageIndex, span, snippet)
                    }
                }
                i = j
            }
        }
        return out
    }

    /**
     * The key is page, the leftmost left, the rightmost right and the lower-cased concatenated
     * text, for example "0|10.0|42.5|ug#nx".
     */
    private fun hitKey(pageIndex: Int, hitTokens: List<PdfTextToken>): String {
        val l = hitTokens.minBy { it.left }.left
        val r = hitTokens.maxBy { it.right }.right
        val t = hitTokens.joinToString("") { it.text }.lowercase()
        return "$pageIndex|$l|$r|$t"
    }

    private fun addHit(
        out: ArrayList<PdfTextSearchHit>,
        maxHits: Int,
        seen: HashSet<String>,
        pageIndex: Int,
        hitTokens: List<PdfTextToken>,
        snippet: String,
    ) {
        if (out.size >= maxHits || hitTokens.isEmpty()) return
        if (!seen.add(hitKey(pageIndex, hitTokens))) return
        // Snippets are cut to 48 characters.
        out.add(PdfTextSearchHit(pageIndex, hitTokens, snippet.take(48)))
    }

    fun gluedText(selected: List<PdfTextToken>): String =
        selected.joinToString("") { it.text }.trim()

    /** 从整行中找出**最短**且包含 [q] 的一段（可跨词匹配）。 */
    private fun tightSpanContaining(
        line: List<PdfTextToken>,
        q: String,
        maxWindow: Int = 6,
    ): List<PdfTextToken>? {
        if (line.isEmpty()) return null
        // Windows are tried from smallest size up and from left to right, so the first match is
        // the shortest and then the leftmost. Spaced text is checked only for multi-token windows,
        // which lets "DIW 3D" match tokens "DIW" and "3D" although the glued "DIW3D" does not.
        for (win in 1..minOf(maxWindow, line.size)) {
            for (s in 0..line.size - win) {
                val span = line.subList(s, s + win)
                if (gluedText(span).contains(q, ignoreCase = true)) return span.toList()
                if (win > 1 && joinedText(span).contains(q, ignoreCase = true)) return span.toList()
            }
        }
        return null
    }
}
