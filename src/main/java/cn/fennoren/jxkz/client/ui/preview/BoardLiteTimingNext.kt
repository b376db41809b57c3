/*
 * Moves the timing selection forward one step by passing the current selectedTimingIndex plus one
 * to pickTimingIndex. The document, timing items, right tab and its forcing flag, net names,
 * highlight, view geometry and search states go along with it. The class only holds references,
 * and each call reads the index at that moment, so repeated calls advance from wherever the last
 * one left it. Nothing here checks the range: an index past the end of timingItems is passed on
 * unchanged.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.fennoren.jxkz.client.data.ProbeListItemDto
import cn.fennoren.jxkz.client.ui.board.BoardLiteDoc
import cn.fennoren.jxkz.client.ui.board.BoardLitePad
import cn.fennoren.jxkz.client.ui.board.BoardLiteSide
import cn.fennoren.jxkz.client.ui.board.BoardRightTab

class BoardLiteTimingNext(
    private val selectedTimingIndex: MutableIntState,
    private val doc: BoardLiteDoc,
    private val timingItems: MutableState<List<ProbeListItemDto>>,
    private val rightTab: MutableState<BoardRightTab>,
    private val rightPanelForced: MutableState<Boolean>,
    private val boardNetNames: List<String>,
    private val highlightedNet: MutableState<String?>,
    private val scale: MutableFloatState,
    private val docOriginX: Float,
    private val selectedPad: MutableState<BoardLitePad?>,
    private val sideFilter: MutableState<BoardLiteSide>,
    private val maxScale: Float,
    private val worldW: Float,
    private val worldH: Float,
    private val canvasSize: MutableState<Size>,
    private val minX: Float,
    private val minY: Float,
    private val isMirrored: MutableState<Boolean>,
    private val offset: MutableState<Offset>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val boardSearch: MutableState<String>,
    private val searchVisible: MutableState<Boolean>,
) {
    operator fun invoke() {
        // With index 3 selected this requests 4; with no earlier selection at -1 it requests 0.
        pickTimingIndex(
        doc, timingItems, selectedTimingIndex, rightTab,
        rightPanelForced, boardNetNames, highlightedNet,
        scale, docOriginX, selectedPad, sideFilter, maxScale, worldW, worldH,
        canvasSize, minX, minY, isMirrored, offset,
        keyboardController, focusManager, boardSearch, searchVisible,
        selectedTimingIndex.intValue + 1
    )
    }
}
