/*
 * Decides whether a one-finger drag is a horizontal page swipe and which way it should turn the
 * page. begin resets state and starts a VelocityTracker. move feeds it samples and locks the
 * direction once the finger leaves the touch slop. finish scores the release as either a fling or
 * a drag that went far enough, then cancel recycles the tracker. Calls must go begin, move
 * repeatedly, then finish or cancel; move does nothing until begin has run.
 */
package st.clest.ime

import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import kotlin.math.abs

class PanelSwipe(context: Context) {
	private val slop = ViewConfiguration.get(context).scaledTouchSlop
	private val density = context.resources.displayMetrics.density
	private var velocity: VelocityTracker? = null
	private var startX = 0f
	private var startY = 0f
	private var lastEventTime = -1L
	private var direction = 0
	var displacement = 0f
		private set

	private var active = false

	val horizontal get() = active && direction == 1

	fun begin(event: MotionEvent, horizontal: Boolean = false) {
		cancel()
		startX = event.x
		startY = event.y
		direction = if (horizontal) 1 else 0
		active = true
		velocity = VelocityTracker.obtain().also { it.addMovement(event) }
		lastEventTime = event.eventTime
	}

	fun move(event: MotionEvent) {
		if (!active) return
		if (event.pointerCount != 1) {
			cancel()
			return
		}
		// Each timestamp is fed to the tracker only once. finish calls move again with an UP event
		// that onTouchEvent may already have passed in, and this check keeps that event from being
		// added twice.
		if (lastEventTime != event.eventTime) {
			velocity?.addMovement(event)
			lastEventTime = event.eventTime
		}
		displacement = event.x - startX
		// Batched historical samples are checked before the current point, so the lock uses the
		// earliest sample that clearly leaves the slop.
		for (index in 0 until event.historySize)
			moveLock(event.getHistoricalX(index), event.getHistoricalY(index))
		moveLock(event.x, event.y)
	}

	// Locks the gesture to horizontal (1) or vertical (-1) once it clearly leaves the touch slop.
	private fun moveLock(x: Float, y: Float) {
		if (direction != 0) return
		val dx = abs(x - startX)
		val dy = abs(y - startY)
		when {
			dx > slop && dx > dy * 1.2f -> direction = 1
			dy > slop && dy > dx * 1.2f -> direction = -1
		}
	}

	fun finish(event: MotionEvent, width: Float, pageOffset: Float? = null): Int {
		move(event)
		val offset = pageOffset ?: displacement
		velocity?.computeCurrentVelocity(1000)
		val xVelocity = velocity?.xVelocity ?: 0f
		// A fling needs both travel and speed. At density 2 that means at least 36 px of travel
		// and 1200 px/s.
		val fling = abs(displacement) >= 18 * density && abs(xVelocity) >= 600 * density
		val farEnough = abs(offset) >= minOf(width * 0.25f, 96 * density)
		val result = when {
			!horizontal -> 0
			// A fling turns the page only when the velocity agrees in sign with the offset.
			// Otherwise the offset must reach min(width/4, 96 dp). For example, with width 1080
			// and density 2 the threshold is 192 px, so an offset of -300 gives 1 and an offset of
			// 150 gives 0.
			if (fling) xVelocity * offset > 0 else farEnough -> if (offset < 0) 1 else -1
			else -> 0
		}
		cancel()
		return result
	}

	fun cancel() {
		velocity?.recycle()
		velocity = null
		active = false
		direction = 0
		displacement = 0f
	}
}
