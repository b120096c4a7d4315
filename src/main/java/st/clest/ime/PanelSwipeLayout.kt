/*
 * A LinearLayout whose content the user drags sideways to switch pages. PanelSwipe classifies the
 * touch, and PanelPageMotion holds the drag offset and settles it toward a step, after which
 * change receives a nonzero step. Child 0 stays fixed and drawn on top, while the other children
 * shift by the offset. A view from preview is drawn beside them for the neighbouring step. Touches
 * in the top 44 dp never start a swipe. While the offset is nonzero, the shifted children are
 * hidden from accessibility and progress receives the step and the fraction of the width moved.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.sign

class PanelSwipeLayout(
	context: Context,
	private val change: (Int) -> Unit
) : LinearLayout(context) {
	private val swipe = PanelSwipe(context)
	/**
	 * The offset is turned into a fraction of the width. Once it returns to zero,
	 * updateAccessibility restores the saved states.
	 */
	val pageMotion: PanelPageMotion = PanelPageMotion(this) {
		val offset = pageMotionOffset()
		progress?.invoke(pageMotion.previewStep, abs(offset))
		updateAccessibility(offset != 0f)
		invalidate()
	}
	var preview: ((Int) -> View)? = null
	var progress: ((Int, Float) -> Unit)? = null
	var canChange: (Int) -> Boolean = { true }
	var swipeEnabled = true
	private var captured = false
	private var blocked = false
	var arrivedBySwipe = false
	private val previews = mutableMapOf<Int, View?>()
	private val accessibilityStates = mutableMapOf<View, Int>()
	private var pendingPage: Int? = null

	init {
		addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
			if (width > 0) pendingPage?.also {
				pendingPage = null
				selectPage(it)
			}
		}
	}

	/**
	 * coerceAtLeast(1) avoids dividing by zero before layout.
	 */
	private fun pageMotionOffset() = pageMotion.offset / width.coerceAtLeast(1)

	/**
	 * Returns true when a change is started or deferred. Returns false for step 0, disabled
	 * swipes, or a step that canChange rejects.
	 */
	fun selectPage(step: Int): Boolean {
		if (step == 0 || !swipeEnabled || !canChange(step)) return false
		if (width == 0) {
			pendingPage = step
			return true
		}
		pendingPage = null
		swipe.cancel()
		previews.clear()
		pageMotion.settle(step, width) { target ->
			previews.clear()
			if (target != 0) change(target)
		}
		return true
	}

	private fun updateAccessibility(moving: Boolean) {
		if (moving) {
			for (index in 1 until childCount) {
				val child = getChildAt(index)
				// getOrPut keeps the first saved value, so repeated calls while moving do not
				// overwrite the original with the hidden state.
				accessibilityStates.getOrPut(child) { child.importantForAccessibility }
				child.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
			}
		} else {
			for (entry in accessibilityStates)
				entry.key.importantForAccessibility = entry.value
			accessibilityStates.clear()
		}
	}

	override fun dispatchTouchEvent(event: MotionEvent): Boolean {
		when (event.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				// A touch in the top 44 dp pauses the motion and is never captured. A touch
				// elsewhere while the offset is nonzero grabs the motion in flight. Otherwise any
				// leftover motion is finished and the cached previews are dropped.
				val keyboardPausesSwipe = event.y < UiStyle.dp(context, 44)
				if (keyboardPausesSwipe) pageMotion.pause()
				captured = pageMotion.offset != 0f && !keyboardPausesSwipe
				if (!captured && !keyboardPausesSwipe) {
					pageMotion.finish()
					previews.clear()
				}
				blocked = !swipeEnabled || event.y < UiStyle.dp(context, 44)
				if (!blocked) {
					// With captured set, the swipe starts already locked horizontal, so the
					// grabbed drag continues at once.
					swipe.begin(event, captured)
					pageMotion.begin()
				}
				else swipe.cancel()
			}
			// A second finger or a cancel abandons the swipe, and a captured drag springs back to
			// step 0.
			MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
				blocked = true
				swipe.cancel()
				if (captured) pageMotion.settle(0, width) { previews.clear() }
			}
		}
		val dispatched = super.dispatchTouchEvent(event)
		// resume runs only after the touch ends, so paused motion continues once the finger lifts.
		if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) pageMotion.resume()
		return dispatched
	}

	override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
		if (!blocked) swipe.move(event)
		// Once the swipe locks horizontal, this returns true for the rest of the gesture, so
		// children are cancelled and further events arrive at onTouchEvent.
		if (swipe.horizontal) {
			captured = true
			pageMotion.drag(swipe.displacement, width, canChange(-1), canChange(1))
		}
		return captured || super.onInterceptTouchEvent(event)
	}

	// Children may not stop this layout from intercepting; the request only reaches the parent.
	override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
		parent?.requestDisallowInterceptTouchEvent(disallowIntercept)
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		if (blocked) return captured || super.onTouchEvent(event)
		swipe.move(event)
		if (!swipe.horizontal) return super.onTouchEvent(event)
		pageMotion.drag(swipe.displacement, width, canChange(-1), canChange(1))
		if (event.actionMasked == MotionEvent.ACTION_UP) {
			// finish yields 1, -1 or 0, and gestureDestination maps that to a step. A step
			// canChange rejects becomes 0, which settles back to the current page.
			val rawTarget = pageMotion.gestureDestination(swipe.finish(event, width.toFloat(), pageMotion.offset))
			val target = rawTarget.takeIf { canChange(it) } ?: 0
			pageMotion.settle(target, width) { selected ->
				previews.clear()
				if (selected != 0) change(selected)
			}
		}
		return true
	}

	override fun dispatchDraw(canvas: Canvas) {
		val offset = pageMotion.offset
		if (offset == 0f) {
			super.dispatchDraw(canvas)
			return
		}
		// Falls back to 44 dp when there is no child 0.
		val keyboardTop = getChildAt(0)?.bottom ?: UiStyle.dp(context, 44)
		val save = canvas.save()
		canvas.clipRect(0, keyboardTop, width, height)
		canvas.translate(offset, 0f)
		for (index in 1 until childCount)
			drawChild(canvas, getChildAt(index), drawingTime)
		val target = pageMotion.previewStep
		// One preview per step is cached until previews are cleared.
		if (canChange(target)) previews.getOrPut(target) { preview?.invoke(target) }?.also { view ->
			if (view.width != width || view.height != height || view.isLayoutRequested) {
				view.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				)
				view.layout(0, 0, width, height)
			}
			// The preview sits one width to the right for step 1 and one to the left for step -1.
			// For example, with width 1080 and offset -300, a step 1 preview starts at x 780.
			canvas.translate(target.sign * width.toFloat(), 0f)
			view.draw(canvas)
		}
		canvas.restoreToCount(save)
		// Child 0 is drawn after restore, so it is neither clipped nor shifted.
		getChildAt(0)?.let { drawChild(canvas, it, drawingTime) }
	}

	override fun onDetachedFromWindow() {
		pendingPage = null
		swipe.cancel()
		pageMotion.reset()
		previews.clear()
		super.onDetachedFromWindow()
	}
}
