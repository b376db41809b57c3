package cn.fennoren.jxkz.client.ui.preview

import android.app.Activity

class ToggleOrientationLandscape(
    private val activity: Activity,
    private val onUserOrientationLock: () -> Unit
): Function0<Unit> {
  override operator fun invoke() {
    // Passes true as the third argument. ToggleOrientationPortrait is otherwise the same.
    toggleOrientation(activity, onUserOrientationLock, true)
  }
}
