package st.clest.ime

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.View

/**
 * Base of the animated demonstrations. A run moves phase from 0 to 1 over durationMillis; it starts
 * by itself when the view is attached and stops when it is detached. At the end a looping view
 * starts again, any other holds its last frame and reports onFinished. With motion turned off the
 * still last frame is shown.
 */
abstract class DemoMotionView(
    context: Context,
    private val onFinished: (() -> Unit)? = null,
    private val looping: Boolean = false,
) : View(context) {
    /** Read at the start of each run, so subclasses may compute it from their own fields. */
    abstract val durationMillis: Long

    protected var phase = 0f
        private set
    var playing = false
        private set
    private var startedAt = 0L
    private val frame = object : Runnable {
        override fun run() {
            if (!playing) return
            val duration = durationMillis.coerceAtLeast(1L)
            val elapsed = SystemClock.uptimeMillis() - startedAt
            if (elapsed < duration) {
                phase = elapsed.toFloat() / duration
                invalidate()
                postOnAnimation(this)
            } else if (looping) {
                startedAt += (elapsed / duration) * duration
                phase = (SystemClock.uptimeMillis() - startedAt).toFloat() / duration
                invalidate()
                postOnAnimation(this)
            } else {
                finish()
            }
        }
    }

    /** Restarts the run from the first frame. */
    fun replay() {
        stop()
        if (!UiStyle.motionEnabled()) {
            finish()
            return
        }
        phase = 0f
        playing = true
        startedAt = SystemClock.uptimeMillis()
        invalidate()
        postOnAnimation(frame)
    }

    /** Stops on the frame now shown. */
    fun stop() {
        playing = false
        removeCallbacks(frame)
    }

    private fun finish() {
        playing = false
        phase = 1f
        invalidate()
        onFinished?.invoke()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!playing) replay()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    /** Without a fixed height (for example wrap_content in a scrolling page) a demo is 220 dp tall. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(AppUi.dp(context, 220), heightMeasureSpec),
        )
    }
}

/** Share of the way from start to end, clamped to 0..1: exactly 1 from end on. */
fun demoRange(value: Float, start: Float, end: Float): Float =
    if (value >= end) 1f else ((value - start) / (end - start)).coerceIn(0f, 1f)

@JvmName("demoRangeOf")
fun Float.demoRange(start: Float, end: Float): Float = demoRange(this, start, end)

/** Blends two colours channel by channel; amount 0 gives from, 1 gives to. */
fun demoMix(from: Int, to: Int, amount: Float): Int {
    val t = amount.coerceIn(0f, 1f)
    fun channel(a: Int, b: Int) = (a + (b - a) * t + 0.5f).toInt()
    return Color.argb(
        channel(Color.alpha(from), Color.alpha(to)),
        channel(Color.red(from), Color.red(to)),
        channel(Color.green(from), Color.green(to)),
        channel(Color.blue(from), Color.blue(to)),
    )
}
