/*
 * On effect disposal, exits immersive preview mode and restores the saved orientation, in that
 * order. It does this only if isActive was true, a value captured once when this result was built
 * rather than read at disposal time.
 */
package cn.fennoren.jxkz.client.ui.preview

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

internal class ClientFilePreviewDisposable(
    private val isActive: Boolean,
    private val activity: Activity?,
    private val savedOrientation: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        if (isActive) {
            PreviewImmersive.exit(activity)
            restoreOrientation(activity, savedOrientation)
        }
    }
}
