package st.clest.ime

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import kotlin.math.abs

/**
 * The sideways offset of PanelSwipeLayout's pages: follows the finger while dragging and settles
 * toward a step afterwards. A negative offset moves toward step 1. onChange runs on every change
 * of the offset.
 */
class PanelPageMotion(private val view: View, private val onChange: () -> Unit) {
    var offset = 0f
        private set
    /** The neighbour being revealed: 1 while the pages move left, -1 while they move right. */
    val previewStep get() = if (offset < 0f) 1 else if (offset > 0f) -1 else 0
    private var origin = 0f
    private var animator: ValueAnimator? = null
    private var target = 0
    private var done: ((Int) -> Unit)? = null

    private fun move(value: Float) {
        if (value == offset) return
        offset = value
        onChange()
    }

    private fun stop() {
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
        done = null
    }

    // A captured drag continues from where a settle in flight was stopped.
    fun begin() {
        stop()
        origin = offset
    }

    /** A side that may not be reached gives way a quarter of the finger's travel, at most an eighth of the width. */
    fun drag(displacement: Float, width: Int, canBack: Boolean, canForward: Boolean) {
        val value = (origin + displacement).coerceIn(-width.toFloat(), width.toFloat())
        val allowed = if (value > 0f) canBack else canForward
        move(if (allowed) value else (value / 4f).coerceIn(-width / 8f, width / 8f))
    }

    fun gestureDestination(result: Int): Int = result.coerceIn(-1, 1)

    /** Moves to -step * width, then returns the offset to 0 and calls done(step). */
    fun settle(step: Int, width: Int, done: (Int) -> Unit) {
        stop()
        target = step
        this.done = done
        val end = -step * width.toFloat()
        if (!UiStyle.motionEnabled() || !view.isAttachedToWindow || offset == end) {
            complete()
            return
        }
        animator = ValueAnimator.ofFloat(offset, end).apply {
            duration = (UiStyle.PANEL_DURATION * (abs(end - offset) / width.coerceAtLeast(1)).coerceIn(0.4f, 1f)).toLong()
            interpolator = UiStyle.settle
            addUpdateListener { move(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = complete()
            })
            start()
        }
    }

    private fun complete() {
        val callback = done ?: return
        animator?.removeAllListeners()
        animator = null
        done = null
        move(0f)
        callback(target)
    }

    fun pause() {
        animator?.pause()
    }

    fun resume() {
        animator?.resume()
    }

    /** Completes a running settle at once, firing its done. */
    fun finish() {
        animator?.removeAllListeners()
        animator?.cancel()
        complete()
    }

    fun reset() {
        stop()
        origin = 0f
        move(0f)
    }
}
