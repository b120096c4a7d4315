/*
 * Steps one key cap's selection animation once per display frame. A critically damped spring moves
 * the cap's amount toward 1 when the cap is selected, or toward 0 otherwise. The cap is then
 * retransformed, and the callback reposts itself while the cap is still moving. All animation
 * state lives on the cap.
 */
package st.clest.ime

import android.view.Choreographer
import kotlin.math.abs
import kotlin.math.exp
import kotlin.ranges.coerceIn

internal class KeyConfigurationCapFrame(private val cap: KeyConfigurationKeyboard.Cap) : Choreographer.FrameCallback {
	override fun doFrame(frameTimeNanos: Long) {
		if (!cap.moving) return
		val destination = if (cap.isSelected) 1f else 0f
		val seconds =
			((frameTimeNanos - cap.frameTime) / NANOS_PER_SECOND).coerceIn(0f, MAXIMUM_FRAME_SECONDS)
		cap.frameTime = frameTimeNanos
		// Critically damped spring toward the selection state.
		val distance = cap.amount - destination
		val drift = cap.velocity + distance * RATE
		val decay = exp((-RATE * seconds).toDouble()).toFloat()
		cap.amount = (distance + drift * seconds) * decay + destination
		cap.velocity = (cap.velocity - drift * RATE * seconds) * decay
		if (!UiStyle.motionEnabled() ||
			(abs(cap.amount - destination) < REST_DISTANCE && abs(cap.velocity) < REST_VELOCITY)
		) {
			cap.amount = destination
			cap.velocity = 0f
			cap.moving = false
		}
		if (cap.amount !in 0f..1f) {
			cap.amount = cap.amount.coerceIn(0f, 1f)
			cap.velocity = 0f
		}
		cap.transform()
		if (cap.moving) Choreographer.getInstance().postFrameCallback(this)
	}

	private companion object {
		const val NANOS_PER_SECOND = 1e9f
		const val MAXIMUM_FRAME_SECONDS = 0.064f
		const val RATE = 32f
		const val REST_DISTANCE = 0.0015f
		const val REST_VELOCITY = 0.04f
	}
}
