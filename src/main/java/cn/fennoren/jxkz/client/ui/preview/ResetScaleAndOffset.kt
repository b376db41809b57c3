/*
 * Puts the board view back to scale 1 with a zero offset, undoing any zoom and pan held in these
 * two states.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class ResetScaleAndOffset(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>
): Function0<Unit> {
  override operator fun invoke() {
    scale.floatValue = 1f
    offset.value = Offset.Zero
  }
}
