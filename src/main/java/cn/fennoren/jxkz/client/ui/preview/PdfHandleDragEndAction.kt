/*
 * Runs when a handle drag finishes. It reads the final selection, puts it into the search fields
 * and logs the result.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractor
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken

/** 端柄拖动结束：用选区填充搜索并写调试日志。 */
internal class PdfHandleDragEndAction(
    private val selectedRef: State<List<PdfTextToken>>,
    private val movingStart: Boolean,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val searchQuery: MutableState<String>,
    private val searchVisible: MutableState<Boolean>,
    private val searchMsg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The selection is read through selectedRef at the moment the drag ends, so it includes
        // every update made while dragging.
        val s = selectedRef.value
        fillSearchFromSelection(
            keyboardController, focusManager, searchQuery, searchVisible, searchMsg, s,
        )
        // yBands counts distinct midY values rounded to one decimal, a rough count of the text
        // lines the selection spans. The text is cut to 48 characters.
        boardToolsDebugLog(
            "H_PDF_HANDLES", "PdfPagesScroller.handleDrag", "end",
            mapOf(
                "side" to if (movingStart) "L" else "R", "n" to s.size,
                "yBands" to s.map { "%.1f".format(it.midY) }.distinct().size,
                "text" to PdfTextExtractor.joinedText(s).take(48),
            ),
            "pdf-sel-ime-845",
        )
    }
}
