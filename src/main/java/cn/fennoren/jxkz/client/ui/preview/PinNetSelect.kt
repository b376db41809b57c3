/*
 * Selects the board pad that matches one net list entry when that entry is tapped. invoke finds
 * the pad through a map of pads grouped by ref. If a pad matches, invoke passes its display form
 * to selectPad together with the shared view state.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.fennoren.jxkz.client.ui.board.BoardLiteNetItem
import cn.fennoren.jxkz.client.ui.board.BoardLitePad
import cn.fennoren.jxkz.client.ui.board.BoardLiteSide

/**
 * padsByRefAll is read with a lowercased ref, so its keys must be lowercase for any lookup to
 * succeed.
 */
internal class PinNetSelect(
    private val padsByRefAll: Map<String, List<BoardLitePad>>,
    private val item: BoardLiteNetItem,
    private val docOriginX: Float,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val selectedPad: MutableState<BoardLitePad?>,
    private val highlightedNet: MutableState<String?>,
    private val boardSearch: MutableState<String>,
    private val searchVisible: MutableState<Boolean>,
    private val sideFilter: MutableState<BoardLiteSide>,
    private val scale: MutableFloatState,
    private val maxScale: Float,
    private val worldW: Float,
    private val worldH: Float,
    private val canvasSize: MutableState<Size>,
    private val minX: Float,
    private val minY: Float,
    private val isMirrored: MutableState<Boolean>,
    private val offset: MutableState<Offset>
) : () -> Unit {

    /**
     * An unknown ref, or a ref with no pin of that name, returns before selectPad, so the tap does
     * nothing. If several pins match, the first in list order wins.
     */
    override fun invoke() {
        // Finds the pad of this net item by its component ref and pin name, ignoring case.
        val pad = (padsByRefAll.get(item.ref.lowercase()) ?: emptyList())
            .firstOrNull { it.pinName.equals(item.pinName, true) }
            ?: return
        // This is the same call a pad list row makes, including the toDisplayPad conversion and
        // the final true.
        selectPad(
            keyboardController, focusManager, selectedPad, highlightedNet, boardSearch, searchVisible,
            sideFilter, scale, maxScale, worldW, worldH, canvasSize, minX, minY, isMirrored, offset,
            toDisplayPad(docOriginX, pad), true
        )
    }
}
