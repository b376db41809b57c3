/*
 * Packs the arguments of loadTiming into one callback with no arguments, so a Compose control can
 * start loading timing data without holding them itself. The fields cover the coroutine scope, the
 * app container and board file id, the timing list and its selected index, and the board document
 * with its net names. They also hold the view transform (scale, offset, mirroring, side filter,
 * canvas size and world bounds) and the search and keyboard handles. invoke has no logic of its
 * own: each field goes to the loadTiming parameter of the same name, and nothing is read or
 * changed before that call.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.SoftwareKeyboardController

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.ProbeListItemDto
import cn.fennoren.jxkz.client.ui.board.BoardLiteDoc
import cn.fennoren.jxkz.client.ui.board.BoardLitePad
import cn.fennoren.jxkz.client.ui.board.BoardLiteSide
import cn.fennoren.jxkz.client.ui.board.BoardRightTab

import kotlinx.coroutines.CoroutineScope

/**
 * Bundles everything loadTiming needs into a callback that takes no arguments. The plain values
 * (doc, boardNetNames, boardFileId, docOriginX, maxScale, worldW, worldH, minX, minY) are fixed
 * when the object is built, so rebuild it when they change. The MutableState fields are shared and
 * read at invoke time.
 */
class LoadTiming(
    private val scope: CoroutineScope,
    private val timingBusy: MutableState<Boolean>,
    private val timingStatus: MutableState<String?>,
    private val rightTab: MutableState<BoardRightTab>,
    private val rightPanelForced: MutableState<Boolean>,
    private val container: AppContainer,
    private val boardFileId: String,
    private val timingItems: MutableState<List<ProbeListItemDto>>,
    private val doc: BoardLiteDoc,
    private val selectedTimingIndex: MutableIntState,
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
): Function0<Unit> {
  /**
   * This method adds no guard of its own against being called again while a load is under way;
   * each call passes the same captured references.
   */
  override operator fun invoke() {
    // Named arguments keep all 28 fields matched to the right parameters, even where several share
    // a type, such as the six plain Float values and the four MutableState<Boolean> states.
    loadTiming(
      scope = scope,
      timingBusy = timingBusy,
      timingStatus = timingStatus,
      rightTab = rightTab,
      rightPanelForced = rightPanelForced,
      container = container,
      boardFileId = boardFileId,
      timingItems = timingItems,
      doc = doc,
      selectedTimingIndex = selectedTimingIndex,
      boardNetNames = boardNetNames,
      highlightedNet = highlightedNet,
      scale = scale,
      docOriginX = docOriginX,
      selectedPad = selectedPad,
      sideFilter = sideFilter,
      maxScale = maxScale,
      worldW = worldW,
      worldH = worldH,
      canvasSize = canvasSize,
      minX = minX,
      minY = minY,
      isMirrored = isMirrored,
      offset = offset,
      keyboardController = keyboardController,
      focusManager = focusManager,
      boardSearch = boardSearch,
      searchVisible = searchVisible,
    )
  }
}
