package cn.fennoren.jxkz.client.ui.preview

import android.app.Activity

class ToggleOrientationPortrait(
    private val activity: Activity,
    private val onUserOrientationLock: () -> Unit
): Function0<Unit> {
  override operator fun invoke() {
    // Passes false as the third argument. ToggleOrientationLandscape is otherwise the same.
    toggleOrientation(activity, onUserOrientationLock, false)
  }
}
