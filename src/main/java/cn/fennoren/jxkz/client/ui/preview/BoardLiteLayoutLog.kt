/*
 * Puts zoom back to 1 and pan back to zero, then logs the layout mode, available size and chrome
 * visibility through AgentDebugLog. The reset comes before the log entry.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import cn.fennoren.jxkz.client.debug.AgentDebugLog

class BoardLiteLayoutLog(
    private val landscapeLayout: Boolean,
    private val boxScope: BoxWithConstraintsScope,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val chromeVisible: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Reset zoom and pan whenever the layout changes
        scale.floatValue = 1f
        offset.value = Offset.Zero
        // The width and height are the box's maximum constraints, logged as plain Dp floats
        // through value.
        AgentDebugLog.log("A_layout", "BoardLiteCanvas.layout", "layout mode", mapOf(
        "landscape" to landscapeLayout,
        "w" to boxScope.maxWidth.value,
        "h" to boxScope.maxHeight.value,
        "chrome" to chromeVisible.value,
    ), "android-ux")
    }
}
