/*
 * Renders one row of a list of pin and net items: it fetches the item by index, works out whether
 * its pin matches the selected pad and whether its net is the highlighted one, and colours two
 * text cells from those flags. A tap on the row goes to a PinNetSelect built from the same state
 * holders and board numbers this class was given. Because the row reads selectedPadState and
 * highlightedNetState during composition, a write by PinNetSelect (or anyone else) to either
 * holder recomposes the rows that depend on it. Nothing here writes state itself.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fennoren.jxkz.client.ui.board.BoardLiteNetItem
import cn.fennoren.jxkz.client.ui.board.BoardLitePad
import cn.fennoren.jxkz.client.ui.board.BoardLiteSide

/**
 * Renders one pin row; every state it receives is passed on unchanged to the click handler.
 */
internal class PinNetItemContent(
    private val items: List<BoardLiteNetItem>,
    private val selectedPadState: MutableState<BoardLitePad?>,
    private val highlightedNetState: MutableState<String?>,
    private val padsByRef: Map<String, List<BoardLitePad>>,
    private val docOriginX: Float,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val boardSearchState: MutableState<String>,
    private val searchVisibleState: MutableState<Boolean>,
    private val sideFilterState: MutableState<BoardLiteSide>,
    private val scaleState: MutableFloatState,
    private val maxScale: Float,
    private val worldW: Float,
    private val worldH: Float,
    private val canvasSizeState: MutableState<Size>,
    private val minX: Float,
    private val minY: Float,
    private val isMirroredState: MutableState<Boolean>,
    private val offsetState: MutableState<Offset>,
) {
    /**
     * Called once per list item by the lazy list. The whole visible result depends only on the
     * item at itemIndex and the two state values read below.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, itemIndex: Int) {
        // itemIndex must be a valid index of items; an out-of-range index throws instead of
        // showing an empty row.
        val item = items[itemIndex]
        // Reading .value inside a composable subscribes this row, so changing the selected pad
        // recomposes it and updates the pin colour.
        val selectedPad = selectedPadState.value
        // False when no pad is selected; names are compared ignoring case.
        val isPinMatch = selectedPad?.pinName?.equals(item.pinName, ignoreCase = true) == true
        // A blank net never counts as active, even when the highlighted net is blank too.
        val isNetActive = item.net.isNotBlank() && item.net.equals(
            highlightedNetState.value, ignoreCase = true,
        )
        // Padding comes after clickable, so the touch area includes the padding.
        val itemModifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = PinNetSelect(
                    padsByRefAll = padsByRef,
                    item = item,
                    docOriginX = docOriginX,
                    keyboardController = keyboardController,
                    focusManager = focusManager,
                    selectedPad = selectedPadState,
                    highlightedNet = highlightedNetState,
                    boardSearch = boardSearchState,
                    searchVisible = searchVisibleState,
                    sideFilter = sideFilterState,
                    scale = scaleState,
                    maxScale = maxScale,
                    worldW = worldW,
                    worldH = worldH,
                    canvasSize = canvasSizeState,
                    minX = minX,
                    minY = minY,
                    isMirrored = isMirroredState,
                    offset = offsetState,
                )
            )
            .padding(horizontal = 2.dp, vertical = 3.dp)
        // The weights split the row's width 0.7 to 1.3. Example: 200 px left after padding gives
        // about 70 px to the pin name and 130 px to the net.
        Row(
            modifier = itemModifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A blank pin name is shown as "?" so the row keeps a visible label and a tap target.
            Text(
                text = item.pinName.ifBlank { "?" },
                color = when {
                    // A pin match wins over an active net, so the selected pin stays red inside a
                    // highlighted net.
                    isPinMatch -> Color(0xFFFF5252)
                    // Yellow matches the net cell's active colour, so the whole row reads as one
                    // highlighted net.
                    isNetActive -> Color(0xFFFFEB3B)
                    else -> Color.White
                },
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(0.7f),
            )
            // A blank net shows "NC". This cell's colour depends only on the net flag, so a pin
            // match never turns it red.
            Text(
                text = item.net.ifBlank { "NC" },
                color = if (isNetActive) Color(0xFFFFEB3B) else Color(0xFFFF8A80),
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1.3f),
            )
        }
    }
}
