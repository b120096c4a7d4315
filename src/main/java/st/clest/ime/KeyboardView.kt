package st.clest.ime

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.VelocityTracker
import android.view.View
import android.widget.OverScroller
import org.json.JSONObject

class KeyboardView(
    context: Context,
    private val action: (name: String, data: String, pointerId: Int, x: Float, y: Float) -> Unit,
) : View(context) {
    companion object {
        const val BOTTOM_TOP = 263f
        const val HEIGHT = 329f
        const val KEY_TOP = 82f
    }

    private var compositionOffset = 0f
    private var contentOffset = 0f
    private var contentMax = 0f
    private var revealSelectedBoundary = false
    private var scrollVisibleAt = 0L
    private var compositionSelecting = false
    private var compositionTouch = false
    private var compositionDragging = false
    private var compositionStartOffset = 0f
    private var compositionPressOffset: Float? = null
    private var compositionSelectionPreview: IntRange? = null
    private var compositionSelectionAnchor: IntRange? = null
    private var stripOffset = 0f
    private var stripMax = 0f
    private var startStripOffset = 0f
    private var stripTouch = false
    private var scrollTouch = false
    private var scrollDragging = false
    private var downX = 0f
    private var downY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    private var downSession = 0L
    private var downRevision = 0L
    private var pendingSnapshot: JSONObject? = null
    private var stripDirection = 0
    private var expanded = false
    private var english = false
    private var fixedEnglish = false
    private var draftToken: String? = null
    private var undoAvailable = false
    private var drawnRecentAiCommand: AiCommand? = null
    private var recentAiAtDown: AiCommand? = null
    private var updateAvailable = false
    private var cursorPreview: Int? = null
    private var startOffset = 0f
    private var aiHintReady = false
    private var aiCandidate: JSONObject? = null
    private var aiId: String? = null
    private var aiRestoreAvailable = false
    private var aiSlotAtDown = false
    private var aiWidthAtDown = 0f
    private var aiTargetPreview: AiTargetPreview? = null
    private var origin: Target? = null
    private var drawnAiWidth = 0f
    private var learningHeld = false
    private var learningAccessible = false
    private var learningFocused: String? = null
    private var velocity: VelocityTracker? = null
    private var cancelled = false
    private var deletePreview: DeletePreview? = null
    private var heldCandidates: List<JSONObject>? = null
    private var pendingCandidateContinuation = false
    private var previousCategory: String? = null
    private var horizontalTickPending = false
    private var overlappingTyping = false
    private var flingHorizontal = false
    private var onContentTopChanged: (() -> Unit)? = null
    private var onInteractionStarted: (() -> Unit)? = null
    private var onOperationHintChanged: ((OperationHint) -> Unit)? = null

    var candidateStartedNanos = 0L
    private val density = resources.displayMetrics.density
    /**
     * Converts dp to pixels; at density 2.0, d(82f) is 164.
     */
    private fun d(value: Float) = value * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val palette: UiStyle.Palette get() = UiStyle.palette(context)
    private val bg get() = palette.background
    private val ink get() = palette.ink
    private val green get() = palette.accent
    internal val motion = KeyboardMotion(this)
    private val regularFont = Typeface.create("sans-serif", Typeface.NORMAL)
    private val compositionLine = CompositionLine(density)
    private val compositionViewport = RectF()
    private var revealComposition = true
    private val candidateLayout = CandidateLayout(density, regularFont)
    private var segmentationMenu: Boolean
        get() = panel == "segmentation"
        set(value) {
            // Turning the menu off clears the panel only when the menu is what is open. Otherwise
            // it returns before assigning, so another panel stays and the panel setter never runs.
            panel = if (value) "segmentation" else if (panel == "segmentation") "" else return
        }
    private val selectionExtra
        get() = if (panel.isEmpty() && !expanded && !segmentationMenu &&
            snapshot.optJSONObject("selection") != null
        ) 44f else 0f
    /**
     * 82, or 126 while the selection row is shown.
     */
    private val keyTop get() = selectionExtra + KEY_TOP

    private var targets = mutableListOf<Target>()
    private var keyTouchBounds = emptyMap<Int, RectF>()
    private val virtualIds = mutableMapOf<String, Int>()
    private var nextVirtualId = 1
    private var accessibilitySignature = ""
    private fun scopedInput(name: String) = name.startsWith("input_") || name in
        setOf("candidate", "draft", "dismiss_draft")

    // Input targets are bound to the current session and revision, so their ids change with the input.
    private fun identify(target: Target): Target {
        val binding = if (scopedInput(target.name)) {
            "${snapshot.optLong("session")}:${snapshot.optLong("revision")}"
        } else {
            ""
        }
        // NUL separators keep the fields from running together, so "ab" + "c" and "a" + "bc" give
        // different keys. Scoped inputs also carry "session:revision", so the same label gets a
        // new id once the input changes, while other targets keep their id across redraws.
        val key = "${target.name}\u0000${target.label}\u0000${target.data}\u0000$binding"
        // getOrPut returns the existing id for an identical key; the counter only increases, so an
        // id is never given to a different key.
        return target.copy(
            virtualId = virtualIds.getOrPut(key) { nextVirtualId++ },
            session = if (scopedInput(target.name)) snapshot.optLong("session") else null,
            revision = if (scopedInput(target.name)) snapshot.optLong("revision") else null,
        )
    }
    private val candidateLongPress = Runnable {
        val target = origin
        val latest = pendingSnapshot ?: snapshot
        // Fires only if the press began on the current input. The pending snapshot is checked
        // before the drawn one, so a candidate already replaced by newer input cannot open a card.
        if (target?.name == "candidate" && !cancelled && !scrollDragging && gesture.canTap &&
            isAttachedToWindow && downSession == latest.optLong("session") &&
            downRevision == latest.optLong("revision")
        ) {
            cancelGesture()
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // Nothing on screen is touched here, so pointer 0 and zero coordinates are passed.
            action("card", target.data, 0, 0f, 0f)
        }
    }
    internal val isInteracting get() = origin != null || learningPointer >= 0 ||
        typingTouches.any { !it.released }
    internal var doublePinyinScheme: JSONObject? =
        if (FeaturePlugins.active(context, "double_pinyin")) DoublePinyinSchemes.selected(context).scheme else null
        set(value) {
            // JSONObject has no content equality, so equal text is treated as the same scheme and
            // nothing is cleared or redrawn.
            if (field?.toString() == value?.toString()) return
            clearLearningDisplay()
            field = value
            learningHints = value?.let(::DoublePinyinHints)
            invalidate()
        }
    private var learningHints: DoublePinyinHints? = doublePinyinScheme?.let(::DoublePinyinHints)
    private var interactionPointer = -1
    private var learningPointer = -1
    private var learningRect = RectF()
    internal var learningKeyEnabled = DoublePinyinSchemes.learningKey(context)
        set(value) {
            if (field != value) clearLearningDisplay()
            field = value
            invalidate()
        }
    private val learningAvailable
        get() = learningKeyEnabled && doublePinyinScheme != null && !english &&
            keyLayout == KeyLayout.LETTERS && panel.isEmpty() && !expanded
    internal val learningHintVisible get() = learningAvailable && (learningHeld || learningAccessible)
    private fun isAi(name: String) = name == "ai_edit" || name == "ai_recent"
    var recentAiCommand: AiCommand? = null
        set(value) {
            if (field == value) return
            field = value
            // During a gesture the motion is left alone so that the pressed target does not move
            // under the finger.
            if (origin == null) motion.targetChanged()
            invalidate()
        }
    private fun typingKey(target: Target?) = target != null && panel.isEmpty() && !expanded &&
        target.name in setOf("letter", "literal", "space", "delete", "enter")
    private var gesture = KeyGesture("", false)
    private val typingTouches = mutableListOf<TypingTouch>()
    var libraryEntryVisible = FeaturePlugins.library(context)
        set(value) {
            if (field != value) {
                cancelGesture()
                field = value
                invalidate()
            }
        }
    private val toolsWidth
        get() = if (hasComposition(snapshot)) 40f else if (libraryEntryVisible) 120f else 80f
    var emojiEnabled = FeaturePlugins.active(context, "emoji")
        set(value) {
            if (field == value) return
            cancelGesture()
            field = value
            // Disabling emoji also drops its panel, recents and hit targets, so none of them can
            // still be drawn or tapped.
            if (!value) {
                if (panel == "emoji") panel = ""
                recentEmoji = emptyList()
                targets.removeAll { isEmoji(it.name) }
            }
            invalidate()
        }
    val emojiCatalog by lazy { EmojiCatalog.load(context) }
    var recentEmoji: List<String> = emptyList()
    var emojiCategory = "smileys"
        private set
    var recentSymbols: List<String> = emptyList()
    var symbolCategory = "chinese"
        private set
    private val characterPanel get() = panel in setOf("emoji", "symbols")
    private val activeCategory get() = if (panel == "symbols") symbolCategory else emojiCategory
    val candidatePages = CandidatePages()
    private val scrollViewport = RectF()
    private val scroller = OverScroller(context)
    var panel = ""
        set(value) {
            // An emoji request while emoji is disabled becomes the empty panel. That can equal the
            // current value, and then it is a no-op.
            val normalized = if (value == "emoji" && !emojiEnabled) "" else value
            if (field == normalized) return
            // Only horizontal and phrase gestures are cancelled by a panel switch; other presses
            // keep running.
            if (origin != null) {
                if (gesture.horizontal) {
                    cancelGesture()
                } else if (origin?.name == "phrases") {
                    cancelGesture()
                }
            }
            clearLearningDisplay()
            previousCategory = null
            resetScroll()
            motion.page()
            // Assigned last, after the scroll and motion state for the old panel have been reset.
            field = normalized
        }
    var quickEmoji: List<String> = EmojiSettings.defaults
    private var fixedEmoji: List<String> = EmojiSettings.defaults
    var chineseSymbols: List<String> = SymbolSettings.defaults(false)
    var englishSymbols: List<String> = SymbolSettings.defaults(true)
    private var fixedSymbols: List<String> = SymbolSettings.defaults(false)
    private val quickSymbols get() = if (english) englishSymbols else chineseSymbols
    private var fixedPhrases: List<QuickPhrase> = emptyList()
    private var nextPhraseAction = 0x02000000
    private var phraseActions: Map<Int, QuickPhrase> = emptyMap()

    internal var quickPhrases: List<QuickPhrase> = emptyList()
        set(value) {
            // Only the first five phrases are kept. Comparing after capping means that changes
            // beyond the fifth entry cause no update.
            val capped = value.take(5)
            if (field == capped) return
            field = capped
            // Each change takes fresh action ids after the previous ones. For example, three
            // phrases get 0x02000000..0x02000002, and a following list of two gets
            // 0x02000003..0x02000004. An old id therefore never names a new phrase.
            phraseActions = capped.mapIndexed { index, _ -> nextPhraseAction + index to capped[index] }.toMap()
            nextPhraseAction += capped.size
            accessibilitySignature = ""
            invalidate()
        }
    var pasteToken: String? = null
    var showAiSlot = false
    var aiEntry = AiEntryState()
    private var cursorContext = ""
    private val horizontalEdge = HorizontalEdge()
    private var horizontalStatus = ""
    private var horizontalValid = true

    // Repeats edge steps of a held horizontal gesture about every 24 ms, never faster than every 8 ms.
    private val horizontalTick = object : Runnable {
        override fun run() {
            // Cleared first so that scheduleHorizontalTick can post the next run. An early return
            // leaves it cleared and the repetition stops.
            horizontalTickPending = false
            if (origin == null || cancelled || overlappingTyping || !gesture.horizontal || !horizontalValid) return
            val started = SystemClock.uptimeMillis()
            val delta = horizontalEdge.tick(gesture.mode, started)
            if (delta != 0) {
                val before = gesture.steps
                gesture.advanceHorizontal(delta)
                dispatchHorizontalPreview()
                // The preview dispatch may mark the gesture invalid. Timed steps are accepted only
                // while it stays valid.
                if (horizontalValid) gesture.acceptTimedHorizontal(before)
                syncOperationHint()
                invalidate()
            }
            // The delay subtracts the time this run took. After 5 ms of work the next tick is in
            // 19 ms. After 20 ms it would be 4 ms, but it is raised to 8 ms.
            scheduleHorizontalTick((24L - (SystemClock.uptimeMillis() - started)).coerceAtLeast(8L))
        }
    }
    private val revealAiHint = Runnable {
        aiHintReady = true
        invalidate()
    }
    private var enterLabel: String = "↵"
    private var keyLayout = KeyLayout.LETTERS
    private var drawnContentTop = -1
    private var disabledTools = setOf<String>()
    private var status = ""
    private var preview = ""
    private var deleteActionStatus = ""
    private var displayedSnapshot: JSONObject = JSONObject().put("raw", "")

    init {
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }
}
