/*
 * Turns touches on a HUD view into wind direction and speed-step edits by recording where a
 * gesture starts and passing later pointer positions to BelsaRenPlugin helpers. Its state lives in
 * Ref cells shared with whoever built the listener, and they are passed on to those helpers, so
 * the gesture start, the last position and the active flag persist across events. A gesture must
 * begin with ACTION_DOWN, which sets the active flag and the baselines; moves and hover moves are
 * ignored until then, and UP or CANCEL clears the flag. While a gesture is active the view's
 * parent and root are asked not to intercept, so the whole gesture reaches this listener.
 */
package com.belsaren.plugin

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class HudTouchListener(
    private val root: FrameLayout,
    private val hudPointerActive: Ref.BooleanRef,
    private val lastTouchX: Ref.FloatRef,
    private val lastTouchY: Ref.FloatRef,
    private val touchStartX: Ref.FloatRef,
    private val touchStartY: Ref.FloatRef,
    private val touchStartDirectionDeg: Ref.DoubleRef,
    private val touchStartSpeedStep: Ref.IntRef,
    private val plugin: BelsaRenPlugin,
    private val activity: Activity,
) : View.OnTouchListener {
    override fun onTouch(
        view: View,
        event: MotionEvent,
    ): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Ancestors are barred from intercepting so the drag stays with the HUD; UP or
                // CANCEL lifts this again.
                view.parent?.requestDisallowInterceptTouchEvent(true)
                root.requestDisallowInterceptTouchEvent(true)
                hudPointerActive.element = true
                lastTouchX.element = event.rawX
                lastTouchY.element = event.rawY
                touchStartX.element = event.rawX
                touchStartY.element = event.rawY
                // The wind direction and speed step at touch-down are the baseline handed to the
                // drag helper, together with the start coordinates and every later position.
                touchStartDirectionDeg.element = plugin.currentWindDirection()
                touchStartSpeedStep.element = plugin.currentWindSpeedStep()
                true
            }

            MotionEvent.ACTION_MOVE -> {
                // Without a prior DOWN on this listener the move is not consumed.
                if (!hudPointerActive.element) return false
                view.parent?.requestDisallowInterceptTouchEvent(true)
                root.requestDisallowInterceptTouchEvent(true)
                // Historical coordinates are view-local, so the current raw-minus-local offset
                // turns them into screen coordinates; e.g. rawX 500 with x 120 gives an offset of
                // 380, and a historical x of 110 becomes 490.
                val offsetX = event.rawX - event.x
                val offsetY = event.rawY - event.y
                repeat(event.historySize) { index ->
                    val historicalX = event.getHistoricalX(index) + offsetX
                    val historicalY = event.getHistoricalY(index) + offsetY
                    val dx = historicalX - lastTouchX.element
                    val dy = historicalY - lastTouchY.element
                    lastTouchX.element = historicalX
                    lastTouchY.element = historicalY
                    // Batched samples that did not move are skipped, while lastTouch still
                    // advances for each sample.
                    if (dx != 0f || dy != 0f) {
                        BelsaRenPlugin.applyHudAbsoluteDrag(
                            root,
                            activity,
                            touchStartX,
                            touchStartY,
                            plugin,
                            touchStartDirectionDeg,
                            touchStartSpeedStep,
                            historicalX,
                            historicalY,
                        )
                    }
                }
                // After the batched samples, the event's current position goes to the shared
                // helper, which also receives the updated lastTouch cells.
                BelsaRenPlugin.handleHudPointerPosition(
                    lastTouchX,
                    lastTouchY,
                    root,
                    activity,
                    touchStartX,
                    touchStartY,
                    plugin,
                    touchStartDirectionDeg,
                    touchStartSpeedStep,
                    event,
                )
                true
            }

            MotionEvent.ACTION_HOVER_MOVE -> {
                if (!hudPointerActive.element) return false
                view.parent?.requestDisallowInterceptTouchEvent(true)
                root.requestDisallowInterceptTouchEvent(true)
                BelsaRenPlugin.handleHudPointerPosition(
                    lastTouchX,
                    lastTouchY,
                    root,
                    activity,
                    touchStartX,
                    touchStartY,
                    plugin,
                    touchStartDirectionDeg,
                    touchStartSpeedStep,
                    event,
                )
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                hudPointerActive.element = false
                view.parent?.requestDisallowInterceptTouchEvent(false)
                root.requestDisallowInterceptTouchEvent(false)
                // Reports a click for accessibility, matching the custom touch handling; a
                // cancelled gesture is no click.
                if (event.actionMasked == MotionEvent.ACTION_UP) view.performClick()
                true
            }

            else -> false
        }
    }
}
