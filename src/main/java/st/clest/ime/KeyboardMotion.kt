/*
 * Holds animation progress values that a keyboard view reads while drawing: page entrance,
 * replacement-strip reveal, AI bar opacity, press compression, release settling and pull. Each
 * animator writes its field and invalidates the view. When the view is detached, hidden or motion
 * is disabled, the value jumps straight to its end state. press and release hand state over by key
 * id, and finish resets everything, which is why page calls it first.
 */
package st.clest.ime

import android.animation.ValueAnimator
import android.view.View

class KeyboardMotion(
    private val view: View,
    private val enabled: () -> Boolean = UiStyle::motionEnabled,
) {
    private val ease = UiStyle.ease
    private var pageAnimator: ValueAnimator? = null
    private var targetAnimator: ValueAnimator? = null
    private var aiAnimator: ValueAnimator? = null
    private var keyAnimator: ValueAnimator? = null
    private var pressAnimator: ValueAnimator? = null
    /**
     * -1 means no key is pressed.
     */
    private var pressedId = -1
    var releasedId = -1
        private set
    var pullId = -1
        private set
    private var pressure = 0f
    /**
     * Kept so interruptForTouch and finish can jump straight to the requested opacity.
     */
    private var aiGoal = 0f
    var entrance = 1f
        private set
    var targetReveal = 1f
        private set
    var aiOpacity = 0f
        private set
    var release = 0f
        private set
    var pull = 0f
        private set

    // Fades the AI bar in or out.
    fun aiVisibility(visible: Boolean, animate: Boolean = true) {
        aiAnimator?.cancel()
        aiGoal = if (visible) 1f else 0f
        if (!animate || !view.isAttachedToWindow || !view.isShown || !enabled()) {
            aiOpacity = aiGoal
            view.invalidate()
            return
        }
        // Starts from the current opacity, so reversing mid-fade continues without a jump.
        aiAnimator = ValueAnimator.ofFloat(aiOpacity, aiGoal).apply {
            duration = 140L
            interpolator = ease
            addUpdateListener {
                aiOpacity = it.animatedValue as Float
                view.invalidate()
            }
            start()
        }
    }

    // A replacement strip is revealed as one group.
    fun targetChanged() {
        targetAnimator?.cancel()
        // Set to fully shown first, so the early return leaves the strip visible.
        targetReveal = 1f
        if (!view.isAttachedToWindow || !view.isShown || !enabled()) return
        targetReveal = 0f
        targetAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 120L
            interpolator = ease
            addUpdateListener {
                targetReveal = it.animatedValue as Float
                view.invalidate()
            }
            start()
        }
    }

    // Whoever is currently under the finger owns the shared pull. Reduced motion
    // keeps only the final armed state, not the continuous follow movement.
    fun pull(id: Int, progress: Float, selected: Boolean) {
        pullId = id
        // With motion off, progress 0.7 on an unselected key gives 0, and a selected key gives 1.
        pull = if (enabled()) progress.coerceIn(0f, 1f) else if (selected) 1f else 0f
        view.invalidate()
    }

    // A new page drops the old page's touch state and animates in.
    fun page() {
        finish()
        if (!view.isAttachedToWindow || !view.isShown || !enabled()) return
        entrance = 0f
        pageAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = UiStyle.PANEL_DURATION
            interpolator = ease
            addUpdateListener {
                entrance = it.animatedValue as Float
                view.invalidate()
            }
            start()
        }
    }

    // The press starts already compressed on its first frame.
    fun press(id: Int) {
        // Pressing the key that is still settling cancels its release animation and clears its
        // release and pull, so they are not drawn together with the new press.
        if (releasedId == id) {
            keyAnimator?.cancel()
            releasedId = -1
            release = 0f
            pull = 0f
            pullId = -1
        }
        pressAnimator?.cancel()
        pressedId = id
        pressure = 1f
        if (!view.isAttachedToWindow || !view.isShown || !enabled()) return
        // Starts at 0.24 and reaches 1 within 60 ms; without motion it is 1 at once.
        pressure = 0.24f
        pressAnimator = ValueAnimator.ofFloat(pressure, 1f).apply {
            duration = 60L
            interpolator = ease
            addUpdateListener {
                pressure = it.animatedValue as Float
                view.invalidate()
            }
            start()
        }
        view.invalidate()
    }

    // The pressed key's current compression; any other key counts as fully pressed.
    fun pressAmount(id: Int) = if (id == pressedId) pressure else 1f

    fun release(id: Int) {
        keyAnimator?.cancel()
        pressAnimator?.cancel()
        pressAnimator = null
        // Read before pressedId is cleared, because pressAmount depends on it.
        val startRelease = pressAmount(id)
        pressedId = -1
        // Pull carries over only if it belonged to this key.
        val startPull = if (pullId == id) pull else 0f
        releasedId = -1
        release = 0f
        pull = 0f
        // The fields are already zeroed, so returning here leaves no release effect behind.
        if (!view.isAttachedToWindow || !view.isShown || !enabled()) return
        releasedId = id
        release = startRelease
        pull = startPull
        keyAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = UiStyle.RELEASE_DURATION
            interpolator = UiStyle.settle
            addUpdateListener {
                val fraction = it.animatedValue as Float
                // Both values scale down to 0 together; a start of 0.6 is 0.3 at fraction 0.5.
                release = startRelease * fraction
                pull = startPull * fraction
                view.invalidate()
            }
            start()
        }
    }

    /**
     * Jumps the page, AI bar and strip animations to their ends but leaves press and release
     * effects running.
     */
    fun interruptForTouch() {
        pageAnimator?.cancel()
        pageAnimator = null
        entrance = 1f
        aiAnimator?.cancel()
        aiAnimator = null
        aiOpacity = aiGoal
        targetAnimator?.cancel()
        targetAnimator = null
        targetReveal = 1f
        view.invalidate()
    }

    /**
     * Cancels every animator and puts all values at rest: entrance and reveal at 1, AI opacity at
     * its goal, the rest at 0 or -1.
     */
    fun finish() {
        pressAnimator?.cancel()
        pressAnimator = null
        pressedId = -1
        pressure = 0f
        aiAnimator?.cancel()
        aiAnimator = null
        aiOpacity = aiGoal
        targetAnimator?.cancel()
        targetAnimator = null
        targetReveal = 1f
        pageAnimator?.cancel()
        keyAnimator?.cancel()
        pageAnimator = null
        keyAnimator = null
        entrance = 1f
        release = 0f
        releasedId = -1
        pull = 0f
        pullId = -1
        view.invalidate()
    }
}
