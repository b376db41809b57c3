/*
 * Handles one touch sequence from first press to final release, sending zoom and pan to one
 * callback and a release without movement to a tap or double-tap callback. Tap history lives in
 * caller-owned single-slot arrays so it survives between calls, and callbacks are read through
 * State so the newest lambdas run. It returns once every pointer lifts, so it must be called again
 * for each gesture.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs
import kotlin.math.hypot

internal suspend fun AwaitPointerEventScope.boardLiteGestures(
    clickSlop: Float,
    zoomAtState: State<(Offset, Float, Offset) -> Unit>,
    lastTapPos: Array<Offset>,
    lastTapMs: LongArray,
    doubleTapState: State<(Offset) -> Unit>,
    hitTestState: State<(Offset) -> Unit>,
) {
    // Not requiring unconsumed means a press already consumed elsewhere still starts the gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    var panned = false
    // The drag so far: slow drags move less than the slop in every single event.
    var totalPan = Offset.Zero
    while (true) {
        val event = awaitPointerEvent()

        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        // Zoom changes under 1.5% and pan under 0.5 px are treated as jitter.
        val hasZoom = abs(zoom - 1f) > 0.015f
        val hasPan = pan.getDistance() > 0.5f
        totalPan += pan

        if (hasZoom || hasPan) {
            // Once set, panned stays true until release. For example, with slop 10, three 4 px
            // moves total 12 on the third, so that move starts panning and no tap fires.
            if (hasZoom || totalPan.getDistance() > clickSlop) panned = true
            if (panned) {
                val centroid = event.calculateCentroid(useCurrent = true)
                if (centroid != Offset.Unspecified) {
                    zoomAtState.value(centroid, zoom, pan)
                }
            }
        }

        // Consuming moved changes keeps enclosing handlers from also acting on this motion.
        event.changes.forEach { if (it.positionChanged()) it.consume() }

        // Keep looping until no pointer is pressed.
        if (event.changes.any { it.pressed }) continue

        // ── 单击 / 双击：变换手势结束后才执行，避免与拖拽冲突 ──
        if (!panned) {
            val now = System.currentTimeMillis()
            val lastPos = lastTapPos[0]
            val dt = now - lastTapMs[0]
            val nearby =
                lastPos != Offset.Unspecified &&
                    hypot(
                        (lastPos.x - down.position.x).toDouble(),
                        (lastPos.y - down.position.y).toDouble(),
                    ) < 56.0
            // A double tap is a release 40 to 320 ms after the last tap, with its press within 56
            // px of it. Clearing the history means a third tap starts fresh.
            if (dt in 40L..320L && nearby) {
                lastTapMs[0] = 0L
                lastTapPos[0] = Offset.Unspecified
                doubleTapState.value(down.position)
            } else {
                // Record this tap as the one a later tap may pair with.
                lastTapMs[0] = now
                lastTapPos[0] = down.position
                hitTestState.value(down.position)
            }
        }

        return
    }
}
