package st.clest.ime

import android.content.Context
import android.graphics.RectF
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class KeyboardView(
    context: Context,
    private val action: (event: String, slot: String?, index: Int, x: Float, y: Float) -> Unit
) : View(context) {
    private val density = context.resources.displayMetrics.density
    private val motion = KeyboardMotion()
    private var gesture = KeyGesture()
    private var origin: Target? = null
    private var downX = 0f
    private var downY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    private var velocity: VelocityTracker? = null
    private var compositionTouch = false
    private var compositionDragging = false
    private var compositionSelecting = false
    private var compositionOffset = 0f
    private var compositionStartOffset = 0f
    private val compositionViewport = RectF()
    private var compositionSelectionAnchor: IntRange? = null
    private var compositionSelectionPreview: IntRange? = null
    private var interactionPointer = -1
    private var learningPointer = -1
    private val compositionLine = CompositionLine()
    private val candidateLongPress = Runnable { performLongClick() }
    private var startOffset = 0f
    private var startStripOffset = 0f
    private var fixedEmoji: List<String> = emptyList()
    private var fixedSymbols: List<String> = emptyList()
    private var horizontalStatus = ""
    private var overlappingTyping = false
    private val typingTouches = mutableListOf<TypingTouch>()
    private var scrollTouch = false
    private var scrollDragging = false
    private var cancelled = false
    private var onInteractionStarted: (() -> Unit)? = null
    private val horizontalEdge = HorizontalEdge()
    private var horizontalValid = false
    private var learningFocused: String? = null
    private var learningRect = RectF()
    private var learningHeld = false
    private var learningAccessible = false
    private var stripOffset = 0f
    private var stripMax = 0f
    private var stripDirection = 0
    private var stripTouch = false

    private fun updateGesture(event: MotionEvent, pointerIndex: Int) {
        if (cancelled) return
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        // Every batched sample is checked, so a quick move past the slop and back within one batch
        // still cancels the pending long press.
        for (history in 0 until event.historySize) {
            val moved =
                abs(event.getHistoricalX(pointerIndex, history) - downX) > slop ||
                    abs(event.getHistoricalY(pointerIndex, history) - downY) > slop
            if (moved) removeCallbacks(candidateLongPress)
        }
        if (abs(event.getX(pointerIndex) - downX) > slop || abs(event.getY(pointerIndex) - downY) > slop) {
            removeCallbacks(candidateLongPress)
        }
        val oldMode = gesture.mode
        val oldTone = gesture.tone
        val oldSelected = gesture.selected
        val oldSteps = gesture.steps
        // Historical samples carry only view-local coordinates, so the current raw-minus-local
        // offset is added to turn them into screen positions comparable with downRawX and
        // downRawY.
        val rawDeltaX = event.getRawX(pointerIndex) - event.getX(pointerIndex)
        val rawDeltaY = event.getRawY(pointerIndex) - event.getY(pointerIndex)
        for (history in 0 until event.historySize) {
            gesture.update(
                (event.getHistoricalX(pointerIndex, history) + rawDeltaX - downRawX) / density,
                (event.getHistoricalY(pointerIndex, history) + rawDeltaY - downRawY) / density
            )
        }
        // Gesture deltas are measured on screen and in dp, so 48 px at density 3 gives 16.
        val dx = (event.getRawX(pointerIndex) - downRawX) / density
        val dy = (event.getRawY(pointerIndex) - downRawY) / density
        gesture.update(dx, dy)
        // Any horizontal status message is cleared once the finger returns to the origin.
        if (gesture.horizontal && gesture.atOrigin) horizontalStatus = ""
        // During overlapping typing on space or delete, the gesture state is updated but no
        // preview, pull or scroll follows.
        if (overlappingTyping && origin?.name in setOf("space", "delete")) return
        if (stripTouch) {
            velocity?.addMovement(event)
            val deltaX = event.getX(pointerIndex) - downX
            val deltaY = event.getY(pointerIndex) - downY
            val st = ViewConfiguration.get(context).scaledTouchSlop
            if (stripDirection == 0) {
                // The strip direction locks once, on the first axis that passes the slop and beats
                // the other by 20%: dx 30 with dy 20 is horizontal, since 30 > 24.
                if (abs(deltaX) > st && abs(deltaX) > abs(deltaY) * 1.2f) stripDirection = 1
                else if (abs(deltaY) > st && abs(deltaY) > abs(deltaX) * 1.2f) stripDirection = -1
            }
            if (stripDirection == 1) {
                scrollDragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
                // The strip moves opposite to the finger and stays within 0..stripMax.
                stripOffset = (startStripOffset - deltaX).coerceIn(0f, stripMax)
                syncOperationHint()
                invalidate()
                return
            }
        }
        if (scrollTouch) {
            velocity?.addMovement(event)
            val deltaY = event.getY(pointerIndex) - downY
            if (abs(deltaY) > ViewConfiguration.get(context).scaledTouchSlop) scrollDragging = true
            if (scrollDragging) setContentOffset(startOffset - deltaY)
            syncOperationHint()
            return
        }
        if (compositionTouch) {
            // The 12 here is compared against dx in dp, and a drag only starts while no gesture
            // mode is active.
            if (abs(dx) > 12f && abs(dx) > abs(dy) * 1.2f && gesture.mode.isEmpty()) compositionDragging = true
            if (compositionDragging) {
                val selectionAnchor = compositionSelectionAnchor
                if (selectionAnchor != null) {
                    compositionSelecting = true
                    val pointerX = event.getX(pointerIndex)
                    // Scroll the line while the finger rests near either edge of the viewport.
                    if (pointerX < compositionViewport.left + d(16f)) compositionOffset -= d(8f)
                    if (pointerX > compositionViewport.right - d(16f)) compositionOffset += d(8f)
                    compositionOffset = compositionOffset.coerceIn(
                        0f,
                        max(0f, compositionLine.extent - compositionViewport.width())
                    )
                    // Only units with a negative selectedIndex can become the selection target.
                    val committable = compositionLine.units.filter { it.selectedIndex < 0 }
                    val targetPoint = pointerX - compositionViewport.left + compositionOffset
                    committable.minByOrNull { unit ->
                        when {
                            // The distance to a unit is zero when the point lies inside it, so the
                            // nearest unit wins and a unit under the finger beats every other.
                            targetPoint < unit.left -> unit.left - targetPoint
                            targetPoint > unit.right -> targetPoint - unit.right
                            else -> 0f
                        }
                    }?.let { target ->
                        compositionSelectionPreview = min(selectionAnchor.first, target.start) until
                            max(selectionAnchor.last + 1, target.end)
                    }
                } else {
                    compositionOffset = (compositionStartOffset - d(dx)).coerceIn(
                        0f,
                        max(0f, compositionLine.extent - compositionViewport.width())
                    )
                }
                invalidate()
                return
            }
        }
        val target = origin ?: return
        if (target.name in setOf("letter", "delete")) {
            val pullMode = if (target.name == "delete") "undo" else "alternate"
            // The key follows the finger down once its pull gesture is active or a mostly vertical drag starts.
            val followsDown = gesture.mode == pullMode || (gesture.mode.isEmpty() && dy > abs(dx) * 1.2f)
            motion.pull(
                target.virtualId,
                if (followsDown) (dy - 2f) / 18f else 0f,
                gesture.mode == pullMode && gesture.selected
            )
        }
        // Each begin event fires only on the move that enters its mode.
        if (gesture.mode == "cursor" && oldMode != "cursor") action("cursor_begin", null, 0, 0f, 0f)
        if (gesture.mode == "delete" && oldMode != "delete") action("delete_begin", null, 0, 0f, 0f)
        if (gesture.mode == "delete_action" && oldMode != "delete_action") action("delete_action_begin", null, 0, 0f, 0f)
        // A tick plays for any change in tone, selection or step count.
        if (oldTone != gesture.tone || oldSelected != gesture.selected || oldSteps != gesture.steps) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
        when (gesture.mode) {
            "cursor", "delete" -> if (oldSteps != gesture.steps || oldMode != gesture.mode) dispatchHorizontalPreview()
            "uppercase" -> {
                setPreview(
                    if (gesture.selected) {
                        val label =
                            if (gesture.mode == "uppercase") target.label.uppercase() else target.hint
                        "输入 $label · 松手确认"
                    } else {
                        "已取消输入"
                    }
                )
            }
            "alternate" -> {
                val label = if (gesture.selected) "" else "已取消输入"
                setPreview(label)
            }
            "delete_action" -> {
                if (oldTone != gesture.tone || oldMode != gesture.mode) {
                    action("delete_action_preview", null, gesture.tone, 0f, 0f)
                }
            }
            "layout" -> {
                val names = InputMode.entries
                // Tone counts from 1; a tone of 0 or one past the last mode shows an empty
                // preview.
                val inputMode = names.getOrNull(gesture.tone - 1)
                setPreview(
                    if (inputMode != null) "${inputMode.label} · 松手切换" else ""
                )
            }
            "ai_full" -> {
                if (oldSelected != gesture.selected || oldMode != gesture.mode) {
                    action("ai_preview", if (gesture.selected) "full" else "cancel", 0, 0f, 0f)
                }
            }
            "ai_selection" -> {
                if (oldSteps != gesture.steps || oldMode != gesture.mode) dispatchHorizontalPreview()
            }
            "expand" -> setPreview(
                if (gesture.selected) "松手展开候选" else "已取消展开"
            )
            "emoji_pick" -> {
                val label =
                    if (gesture.tone > 0) "表情 ${fixedEmoji[gesture.tone - 1]} · 松手输入" else "已取消输入"
                setPreview(label)
            }
            "symbol_pick" -> {
                val label =
                    if (gesture.tone > 0) "符号 ${fixedSymbols[gesture.tone - 1]} · 松手输入" else "已取消输入"
                setPreview(label)
            }
            "tone" -> {
                val label = if (gesture.tone != 0) "选调" else "已取消输入"
                setPreview(label)
            }
            "" -> {
                if (gesture.dragged) setPreview("已取消操作")
            }
        }
        // Edge auto-repeat runs only on plain moves of a valid horizontal gesture.
        if (gesture.horizontal && horizontalValid && !overlappingTyping && event.actionMasked == MotionEvent.ACTION_MOVE) {
            horizontalEdge.update(
                gesture,
                event.getX(pointerIndex) / density,
                event.getY(pointerIndex) / density,
                width / density,
                height / density,
                SystemClock.uptimeMillis()
            )
            // Ticks pause while the finger is away from an edge or a status message is shown.
            if (horizontalEdge.direction == 0 || horizontalStatus.isNotEmpty()) cancelHorizontalTick()
            else scheduleHorizontalTick()
        } else {
            cancelHorizontalTick()
            horizontalEdge.stop()
        }
        syncOperationHint()
        invalidate()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // A second finger during a horizontal gesture cancels it outright.
        if (e.actionMasked == MotionEvent.ACTION_POINTER_DOWN && gesture.horizontal && !overlappingTyping) {
            cancelGesture()
            return true
        }
        // Cancel skips the learning routing so every touch state is reset.
        if (e.actionMasked == MotionEvent.ACTION_CANCEL) {
            return handleTouchEvent(e, e.actionMasked, e.actionIndex, 0)
        }
        // A fresh first touch means any recorded learning pointer is stale.
        if (e.actionMasked == MotionEvent.ACTION_DOWN && learningPointer >= 0) {
            cancelGesture()
        }
        if (e.actionMasked in setOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN) && learningPointer < 0) {
            val pointerIndex = e.actionIndex
            val learningTarget = if (learningAvailable) targetAt(e.getX(pointerIndex), e.getY(pointerIndex)) else null
            if (learningTarget?.name == "learn") {
                if (e.actionMasked == MotionEvent.ACTION_DOWN) cancelGesture()
                learningPointer = e.getPointerId(pointerIndex)
                learningHeld = true
                learningAccessible = false
                learningFocused = null
                // The hold area is the key grown by 12 on each side; leaving it drops the held
                // state below.
                learningRect = RectF(targetAt(e.getX(pointerIndex), e.getY(pointerIndex))!!.rect).apply {
                    inset(-d(12f), -d(12f))
                }
                onInteractionStarted?.invoke()
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                syncOperationHint()
                invalidate()
            } else if (e.actionMasked == MotionEvent.ACTION_DOWN && learningAccessible) {
                learningAccessible = false
                invalidate()
            }
        }
        if (learningPointer >= 0) {
            val primaryPointer = learningPointer
            val primaryIndex = e.findPointerIndex(primaryPointer)
            if (primaryIndex < 0 || !learningRect.contains(e.getX(primaryIndex), e.getY(primaryIndex))) {
                learningHeld = false
                invalidate()
            }
            val typingPointers = (0 until e.pointerCount)
                .filter { e.getPointerId(it) != primaryPointer }
            val pointerIndex = e.actionIndex
            // The learning finger's own down and up are hidden as moves, and the first typing
            // finger's pointer down and up become a plain down and up. This way the typing path
            // sees an ordinary single-touch sequence.
            val delegatedAction = when {
                e.getPointerId(pointerIndex) == primaryPointer && e.actionMasked != MotionEvent.ACTION_MOVE ->
                    MotionEvent.ACTION_MOVE
                typingPointers.size == 1 && e.actionMasked == MotionEvent.ACTION_POINTER_DOWN -> MotionEvent.ACTION_DOWN
                typingPointers.size == 1 && e.actionMasked == MotionEvent.ACTION_POINTER_UP -> MotionEvent.ACTION_UP
                else -> e.actionMasked
            }
            val interactionIndex = e.findPointerIndex(interactionPointer).takeIf { it in typingPointers }
            // Typing follows the tracked interaction pointer, then the first typing pointer, then
            // index 0.
            val delegatedPointer = interactionIndex ?: typingPointers.firstOrNull() ?: 0
            if (e.actionMasked in setOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP) &&
                e.getPointerId(e.actionIndex) == primaryPointer
            ) {
                // Lifting the learning finger ends the hold, but the same event still reaches the
                // typing path.
                learningPointer = -1
                learningHeld = false
                invalidate()
            }
            // With only the learning finger down, the event is consumed without typing handling.
            val handled = if (typingPointers.isEmpty()) true else handleTouchEvent(
                e,
                delegatedAction,
                pointerIndex,
                if (delegatedAction == MotionEvent.ACTION_DOWN) pointerIndex else delegatedPointer
            )
            // Ancestors must not intercept while the learning hold, a gesture or an unreleased typing touch is active.
            parent?.requestDisallowInterceptTouchEvent((learningPointer >= 0) || origin != null || typingTouches.any { !it.released })
            syncOperationHint()
            return handled
        }
        return handleTouchEvent(e, e.actionMasked, e.actionIndex, 0)
    }
}
