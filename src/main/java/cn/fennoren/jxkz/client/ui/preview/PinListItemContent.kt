/*
 * Draws one row of a pad list as a line of tappable text, and a tap selects that pad. The instance
 * holds the whole list and picks the pad by index inside invoke. On a tap, the pad goes through
 * toDisplayPad with docOriginX and then to selectPad, along with every shared state holder and
 * board bound the instance carries.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fennoren.jxkz.client.ui.board.BoardLitePad
import cn.fennoren.jxkz.client.ui.board.BoardLiteSide

/**
 * Holds the caller's state objects, not copies of their values, so each tap hands selectPad the
 * state as it is at that moment.
 */
class PinListItemContent(
    private val items: List<BoardLitePad>,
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
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // This throws if i is outside items, so the index must come from a list of the same size.
        val pad = items.get(i)
        // A blank pin name shows as ?, so pad R5 with a blank pin on net GND reads "R5.?  GND".
        // Long text is cut to one line with an ellipsis.
        Text(
            "${pad.ref}.${pad.pinName.ifBlank { "?" }}  ${pad.net}",
            Modifier
                .fillMaxWidth()
                .clickable {
                    // clickable comes after fillMaxWidth and before padding, so the whole row,
                    // padding included, responds to taps.
                    selectPad(
                        keyboardController, focusManager, selectedPad, highlightedNet, boardSearch,
                        searchVisible, sideFilter, scale, maxScale, worldW, worldH, canvasSize, minX,
                        minY, isMirrored, offset, toDisplayPad(docOriginX, pad), true
                    )
                }
                .padding(vertical = 3.dp),
            Color.White,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
