package st.clest.ime

import android.content.Context
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.VelocityTracker
import android.view.View
import android.widget.OverScroller

class KeyboardView(context: Context, private val action: (String, String?, Int, Float, Float) -> Unit) : View(context) {
    private var expanded = false; private var panel = ""
    private var targets: List<Target> = emptyList(); private var fixedPhrases: List<QuickPhrase> = emptyList(); private var scrollTouch = false; private var scrollDragging = false
    private var candidateTouch = -1; private var candidateDownX = 0f; private var candidateDownY = 0f; private var candidateMoved = false
    private val candidateLongPress = Runnable {
        // A pin fires only while a candidate is still held and the finger has not moved.
        if (candidateTouch >= 0 && !candidateMoved) {
            HapticFeedbackService.keyTap(this)
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            action("candidate_pin", null, 0, candidateDownX, candidateDownY)
        }
    }
    private var velocity: VelocityTracker? = null; private val scroller = OverScroller(context)
    private var origin: Target? = null
    private var keyTouchBounds: Map<Int, RectF> = emptyMap()
    private var compositionTouch = false
    private val typingTouches = mutableListOf<TypingTouch>()
    private var compositionDragging = false
    private var overlappingTyping = false
    private var compositionSelecting = false
    private var compositionSelectionAnchor: IntRange? = null
    private var compositionSelectionPreview: IntRange? = null
    private var learningPointer = -1; private var learningHeld = false; private var learningAccessible = false; private var learningFocused: String? = null
    private var stripTouch = false; private var stripDirection = 0
    private var cancelled = false
    private val motion = KeyboardMotion()
    private var gesture = KeyGesture()

    // Splits the keyboard area into touch rectangles so every point on the keys belongs to exactly one key.
    private fun rebuildKeyTouchBounds() {
        // The map is cleared first, so the early return leaves no partition while expanded or
        // while a panel is open.
        keyTouchBounds = emptyMap()
        if (expanded || panel.isNotEmpty()) return
        // Keys join a row only when their rect.top is exactly equal. Sorting by top keeps
        // vertical[rowIndex] aligned with the row it covers.
        val rows = targets.filter { it.key }.groupBy { it.rect.top }.toSortedMap().values.toList()
        val vertical = TouchPartition.cover(
            rows.map { row -> TouchPartition.Span(row.minOf { it.rect.top } + d(3f), row.maxOf { it.rect.bottom } - d(3f)) },
            d(if (panel.isEmpty()) keyTop else 40f), height.toFloat()
        )
        keyTouchBounds = buildMap {
            rows.forEachIndexed { rowIndex, row ->
                val sorted = row.sortedBy { it.rect.left }
                val horizontal = TouchPartition.cover(sorted.map { TouchPartition.Span(it.rect.left + d(2f), it.rect.right - d(2f)) }, 0f, width.toFloat())
                sorted.forEachIndexed { index, target ->
                    put(target.virtualId, RectF(horizontal[index].start, vertical[rowIndex].start, horizontal[index].end, vertical[rowIndex].end))
                }
            }
        }
    }

    internal fun targetAt(x: Float, y: Float): Target? {
        // The right and bottom edges are exclusive, so x == width or y == height finds no target.
        if (x < 0f || x >= width || y < 0f || y >= height) return null
        // Later entries in targets take precedence. The composition line is checked only after
        // every other target, so a key overlapping it wins. Panel titles and empty-panel labels
        // are never returned.
        return targets.lastOrNull { current(it) && it.name !in setOf("composition", "panel_title", "panel_empty") && touchBounds(it).contains(x, y) }
            ?: targets.lastOrNull { it.name == "composition" && touchBounds(it).contains(x, y) }
            ?: run {
                if (!expanded && panel.isEmpty() && hasComposition(snapshot)) {
                    val stripTop = d(selectionExtra + 32f)
                    // The strip between the composition line and the keys counts as the candidate strip.
                    if (y <= d(keyTop) && stripTop <= y) {
                        return Target("candidate_strip", "\u5019\u9009\u680f", RectF(0f, d(selectionExtra + 32f), width.toFloat(), d(keyTop)))
                    }
                }
                null
            }
    }

    fun cancelGesture() {
        stopHorizontal()
        // This drops a pending long press so candidate_pin cannot fire after the cancel.
        removeCallbacks(candidateLongPress)
        learningPointer = -1
        learningHeld = false
        learningAccessible = false
        learningFocused = null
        clearAiHintDelay()
        motion.finish()
        velocity?.recycle()
        velocity = null
        scrollTouch = false
        scrollDragging = false
        stripTouch = false
        stripDirection = 0
        scroller.forceFinished(true)
        // These cancel notices read gesture, typingTouches and origin, so they must run before
        // those are cleared further down.
        if (gesture.mode == "cursor" || typingTouches.any { it.gesture.mode == "cursor" }) action("cursor_cancel", null, 0, 0f, 0f)
        if (origin?.name == "delete" || typingTouches.any { it.target.name == "delete" }) action("delete_cancel", null, 0, 0f, 0f)
        if (isAi(origin?.name)) action("ai_cancel", null, 0, 0f, 0f)
        if (origin?.name == "phrases") action("phrase_cancel", null, 0, 0f, 0f)
        fixedPhrases = emptyList()
        compositionTouch = false
        compositionDragging = false
        compositionSelecting = false
        compositionSelectionPreview = null
        compositionSelectionAnchor = null
        typingTouches.clear()
        overlappingTyping = false
        origin = null
        releaseCandidates()
        cancelled = true
        preview = ""
        deletePreview = null
        // This lets the parent intercept touches again.
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate()
    }
}
