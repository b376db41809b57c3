/*
 * Switches an activity window into and out of a full-screen preview mode, and picks a default
 * orientation for the kind of file being previewed. enter draws content behind the system bars,
 * paints the bars black, hides them so they can be swiped back, and extends layout into display
 * cutouts, then logs the window size. exit only shows the bars again and restores decor fitting.
 * Bar colors, cutout mode and orientation stay as they were set. Each method returns without
 * effect on a null activity.
 */
package cn.fennoren.jxkz.client.ui.preview

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import cn.fennoren.jxkz.client.debug.AgentDebugLog

/**
 * 预览全屏沉浸：隐藏系统栏（[WindowInsetsControllerCompat] + `systemBarsBehavior` 边缘滑出暂显）、
 * `LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS`（API 28+）、沉浸期间黑色状态/导航栏。
 *
 * 横/竖向：[applySmartOrientation] 给出智能默认；用户手动切过方向后不再覆盖。
 */
internal object PreviewImmersive {

    fun enter(activity: Activity?) {
        val w = activity?.window ?: return
        // Edge-to-edge layout lets the preview fill the space the hidden bars give up.
        WindowCompat.setDecorFitsSystemWindows(w, false)
        w.statusBarColor = android.graphics.Color.BLACK
        w.navigationBarColor = android.graphics.Color.BLACK
        // Contrast enforcement exists from API 29. Turning it off keeps the system from drawing a
        // scrim over the black bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.isNavigationBarContrastEnforced = false
            w.isStatusBarContrastEnforced = false
        }
        val c = WindowInsetsControllerCompat(w, w.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        // An edge swipe shows the bars for a short time, and they hide again without the app
        // acting.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Cutout modes exist only from API 28. ALWAYS lets content extend into the notch area in
        // both orientations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            w.attributes = w.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            }
        }
        // currentWindowMetrics needs API 30. On older versions or on failure, metricsW and
        // metricsH are logged as -1.
        val mw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { activity.windowManager.currentWindowMetrics.bounds }.getOrNull()
        } else {
            null
        }
        AgentDebugLog.log(
            "A_immersive", "PreviewImmersive.enter", "systemBars hidden",
            data = mapOf(
                "sdk" to Build.VERSION.SDK_INT,
                "cutoutMode" to "ALWAYS",
                "metricsW" to (mw?.width() ?: -1),
                "metricsH" to (mw?.height() ?: -1),
                "decorW" to w.decorView.width,
                "decorH" to w.decorView.height,
            ),
            planPhaseId = "post-fix",
        )
    }

    fun exit(activity: Activity?) {
        val w = activity?.window ?: return
        val c = WindowInsetsControllerCompat(w, w.decorView)
        c.show(WindowInsetsCompat.Type.systemBars())
        // Restores the system-bar inset handling that enter turned off, so content no longer sits
        // under the bars.
        WindowCompat.setDecorFitsSystemWindows(w, true)
        AgentDebugLog.log(
            "A_immersive", "PreviewImmersive.exit", "systemBars restored",
            planPhaseId = "android-ux",
        )
    }

    /**
     * 打开/切换预览时的**智能方向**。[userOverride] 为 true 时不改变方向。
     * - 画面/PDF：传感器横屏；长文：传感器竖屏；其它类：不锁。
     */
    fun applySmartOrientation(activity: Activity?, kind: PreviewKindHint, userOverride: Boolean) {
        if (activity == null) return
        // After a manual orientation change the caller passes true, and the activity keeps
        // whatever orientation it has now.
        if (userOverride) return
        // For example, a Pdf hint gives SENSOR_LANDSCAPE, which follows the sensor between both
        // landscape directions. Other gives UNSPECIFIED, which releases any earlier lock.
        val target = when (kind) {
            PreviewKindHint.Board, PreviewKindHint.Pdf ->
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            PreviewKindHint.Text ->
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            PreviewKindHint.Other ->
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // The orientation is written only when it differs, so repeated calls with the same hint
        // leave the activity untouched.
        if (activity.requestedOrientation != target) {
            activity.requestedOrientation = target
        }
        AgentDebugLog.log(
            "A_orient", "PreviewImmersive.applySmartOrientation", "smart orientation",
            data = mapOf("kind" to kind.name, "orient" to target, "userOverride" to userOverride),
            planPhaseId = "android-ux",
        )
    }
}
