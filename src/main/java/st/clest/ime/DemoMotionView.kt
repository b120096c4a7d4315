package st.clest.ime

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import kotlin.math.roundToInt

/**
 * Base of the animated demos. A run plays phase from 0 to 1 over durationMillis, starting when the
 * view is attached and stopping when it is detached. At the end a looping demo starts again; any
 * other holds its last frame and calls onFinished. Without motion the still last frame is shown.
 */
abstract class DemoMotionView(
    context: Context,
    private val onFinished: (() -> Unit)? = null,
    private val looping: Boolean = false,
) : View(context) {
    /** Read on each frame, never at construction, since subclasses may compute it. */
    abstract val durationMillis: Long

    protected var phase = 0f
        private set

    var playing = false
        private set

    private var started = 0L
    private val frame = Runnable { advance() }

    /** Restarts the run from phase 0. */
    fun replay() {
        removeCallbacks(frame)
        if (!UiStyle.motionEnabled()) {
            playing = false
            phase = 1f
            invalidate()
            return
        }
        started = SystemClock.uptimeMillis()
        phase = 0f
        playing = true
        invalidate()
        postOnAnimation(frame)
    }

    fun stop() {
        removeCallbacks(frame)
        playing = false
    }

    private fun advance() {
        if (!playing) return
        val duration = durationMillis.coerceAtLeast(1L)
        val elapsed = SystemClock.uptimeMillis() - started
        if (elapsed < duration) {
            phase = elapsed / duration.toFloat()
        } else if (looping) {
            started = SystemClock.uptimeMillis()
            phase = 0f
        } else {
            phase = 1f
            playing = false
            invalidate()
            onFinished?.invoke()
            return
        }
        invalidate()
        postOnAnimation(frame)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        replay()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }
}

/**
 * Progress of value through [start, end], clamped to 0..1: exactly 1 from end on.
 */
fun demoRange(value: Float, start: Float, end: Float): Float = ((value - start) / (end - start)).coerceIn(0f, 1f)

@JvmName("demoRangeOf")
fun Float.demoRange(start: Float, end: Float): Float = demoRange(this, start, end)

/**
 * Blends two colours channel by channel; amount is clamped to 0..1.
 */
fun demoMix(from: Int, to: Int, amount: Float): Int {
    val t = amount.coerceIn(0f, 1f)
    fun mix(a: Int, b: Int) = (a + (b - a) * t).roundToInt()
    return Color.argb(
        mix(Color.alpha(from), Color.alpha(to)), mix(Color.red(from), Color.red(to)),
        mix(Color.green(from), Color.green(to)), mix(Color.blue(from), Color.blue(to)),
    )
}
