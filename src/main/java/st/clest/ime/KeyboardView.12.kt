package st.clest.ime

import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import kotlin.math.max

class KeyboardView(
    context: Context,
    private val action: (keyName: String, hint: String?, type: Int, x: Float, y: Float) -> Unit,
) : View(context) {
    private val density = context.resources.displayMetrics.density
    private val typingTouches = mutableListOf<TypingTouch>()
    private var origin: Target? = null
    private var overlappingTyping = false
    private var learningAccessible = false
    private val motion = KeyboardMotion(this)
    private var english = false
    private var fixedEnglish = false
    private var downX = 0f
    private var downY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    private var gesture: KeyGesture? = null

    private fun selectTypingTouch(touch: TypingTouch) {
        origin = touch.target
        fixedEnglish = touch.english
        downX = touch.x
        downY = touch.y
        downRawX = touch.rawX
        downRawY = touch.rawY
        gesture = touch.gesture
    }

    private fun updateTypingTouch(e: MotionEvent, touch: TypingTouch) {
        val index = e.findPointerIndex(touch.pointerId)
        // A pointer missing from this event keeps its old state.
        if (index < 0) return
        selectTypingTouch(touch)
        updateGesture(e, index)
    }

    private fun onTypingTouchEvent(
        e: MotionEvent,
        actionMasked: Int = e.actionMasked,
        actionIndex: Int = e.actionIndex
    ): Boolean {
        when (actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Held touches take their positions from this event before the new pointer is
                // added, so their gestures do not miss the movement.
                typingTouches.filterNot(TypingTouch::released).forEach { updateTypingTouch(e, it) }
                val target = targetAt(e.getX(actionIndex), e.getY(actionIndex))
                // A second finger on a non-typing key aborts the whole gesture rather than mixing
                // it with typing.
                if (!typingKey(target)) {
                    cancelGesture()
                    return true
                }
                // A second key press is not allowed while a cursor, delete or undo gesture is still held.
                if (!overlappingTyping && typingTouches.any { !it.released && it.gesture.mode in setOf(
                        "cursor",
                        "delete",
                        "delete_action",
                        "undo"
                    )
                }) {
                    cancelGesture()
                    return true
                }
                overlappingTyping = true
                // The move threshold is in dp: 24 for letter and literal keys, 16 otherwise, or
                // the system touch slop if larger. A slop of 24 px at density 3 is 8 dp, so the
                // fixed value wins.
                val touch = TypingTouch(
                    pointerId = e.getPointerId(actionIndex),
                    target = target!!,
                    english = english,
                    x = e.getX(actionIndex),
                    y = e.getY(actionIndex),
                    rawX = e.getRawX(actionIndex),
                    rawY = e.getRawY(actionIndex),
                    gesture = KeyGesture(
                        target.name,
                        english,
                        max(
                            if (target.name in setOf("letter", "literal")) 24f else 16f,
                            ViewConfiguration.get(context).scaledTouchSlop / density
                        )
                    )
                )
                typingTouches.add(touch)
                selectTypingTouch(touch)
                setPreview("")
                motion.press(target.virtualId)
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                // The parent may not steal the stream while any key is held; this is lifted only
                // when the last touch is gone.
                parent?.requestDisallowInterceptTouchEvent(true)
                syncOperationHint()
                invalidate()
            }

            MotionEvent.ACTION_MOVE ->
                typingTouches.filterNot(TypingTouch::released).forEach { updateTypingTouch(e, it) }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // An up event for a pointer that is untracked or already released is consumed and
                // ignored.
                val touch = typingTouches.firstOrNull { !it.released && it.pointerId == e.getPointerId(actionIndex) }
                    ?: return true
                // From API 33, FLAG_CANCELED marks a pointer the system withdrew. Its last
                // position is not applied, and it can be neither a tap nor an accepted gesture.
                val cancelled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    e.flags and MotionEvent.FLAG_CANCELED != 0
                if (!cancelled) updateTypingTouch(e, touch)
                stopHorizontal()
                touch.released = true
                touch.tap = !cancelled && touch.gesture.canTap
                touch.accepted = !cancelled &&
                    (touch.tap || touch.gesture.hasAction) && !touch.gesture.cancelOnRelease
                // While several keys are held, space and delete count only as plain taps; a swipe
                // on them is dropped instead of moving the cursor or deleting.
                if (overlappingTyping && touch.target.name in setOf(
                        "space",
                        "delete"
                    ) && !touch.tap
                ) {
                    touch.accepted = false
                }
                // Cancel actions are sent only when this was the sole touch, because overlapping
                // touches never start a delete or cursor preview to undo.
                if (!touch.accepted && !overlappingTyping) {
                    if (touch.gesture.mode in setOf("delete", "delete_action")) action(
                        "delete_cancel",
                        null,
                        0,
                        0f,
                        0f
                    )
                    if (touch.gesture.mode == "cursor") action("cursor_cancel", null, 0, 0f, 0f)
                }
                if (touch.accepted) motion.release(touch.target.virtualId)
                setPreview("")
                setDeletePreview(null)
                origin = null
                // Touches leave the list only from the front, so a key released early waits for
                // every key pressed before it; text therefore comes out in press order, not
                // release order.
                while (typingTouches.firstOrNull()?.released == true) {
                    val released = typingTouches.removeAt(0)
                    if (released.accepted) dispatchTypingTouch(released)
                }
                // The most recently pressed key that is still held becomes the current touch
                // again.
                val active = typingTouches.lastOrNull { !it.released }
                if (active != null) selectTypingTouch(active) else {
                    origin = null
                    overlappingTyping = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
                syncOperationHint()
                invalidate()
            }

            MotionEvent.ACTION_CANCEL -> cancelGesture()
        }
        return true
    }

    private fun dispatchTypingTouch(touch: TypingTouch) {
        val target = touch.target
        val gesture = touch.gesture
        when (gesture.mode) {
            "cursor" -> action("cursor_commit", null, gesture.steps, 0f, 0f)
            "delete" -> action("delete_commit", null, gesture.steps, 0f, 0f)
            "delete_action" -> action("delete_action_commit", null, gesture.tone, 0f, 0f)
            "undo" -> action("undo", null, 0, 0f, 0f)
            "alternate" -> action(
                "alternate",
                target.hint,
                0,
                0f,
                0f
            )

            else -> when (target.name) {
                // The last two values are the touch offset from the key centre, relative to the key size.
                "letter" -> action(
                    if (touch.english) "english_letter" else "letter",
                    (if (gesture.mode == "uppercase" && gesture.selected) target.label.uppercase() else target.label),
                    gesture.tone,
                    (touch.x - target.rect.centerX()) / target.rect.width(),
                    (touch.y - target.rect.centerY()) / target.rect.height()
                )

                else -> tap(target)
            }
        }
        // Only taps report a click, so swipes and long gestures do not raise click events.
        if (touch.tap) performClick()
    }

    private fun tap(target: Target) {
        if (!current(target)) return
        when {
            target.name == "input_segmentation_menu" -> {
                setSegmentationMenu(true)
                resetScroll()
                requestLayout()
                invalidate()
                action("input_segmentation_menu", target.data, 0, 0f, 0f)
            }

            target.name == "input_segmentation_close" -> {
                setSegmentationMenu(false)
                resetScroll()
                requestLayout()
                invalidate()
                action("input_segmentation_close", target.data, 0, 0f, 0f)
            }

            target.name == "learn" -> {
                learningAccessible = !learningAccessible
                invalidate()
                announceForAccessibility(if (learningAccessible) "双拼提示已显示，下一次输入收起" else "双拼提示已收起")
            }

            else -> action(if (target.name == "delete") "backspace" else target.name, target.data, 0, 0f, 0f)
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Detaching ends animations and any held gesture so no touch outlives the window.
     */
    override fun onDetachedFromWindow() {
        motion.finish()
        cancelGesture()
        super.onDetachedFromWindow()
    }

    override fun dispatchHoverEvent(e: MotionEvent): Boolean {
        // Hover is not handled when this view hides itself and its keys from accessibility.
        if (importantForAccessibility == IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) return false
        // With touch exploration on, each key under the finger is announced as a button and the
        // hover is consumed.
        if (context.getSystemService(AccessibilityManager::class.java).isTouchExplorationEnabled) {
            targetAt(e.x, e.y)?.let { key ->
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER).apply {
                    setSource(this@KeyboardView, key.virtualId)
                    className = "android.widget.Button"
                    packageName = context.packageName
                    text.add(key.label)
                }.also { parent?.requestSendAccessibilityEvent(this, it) }
            }
            return true
        }
        return super.dispatchHoverEvent(e)
    }
}
