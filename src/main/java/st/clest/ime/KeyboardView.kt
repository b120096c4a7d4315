/*
 * Draws a soft keyboard on one canvas and turns touches and accessibility actions into calls to
 * the `action` callback, each with a name, optional string data, an integer and two floats. Every
 * frame, drawContents rebuilds `targets`, a list of hit rectangles with stable virtual ids; touch
 * handling, hover and the accessibility node provider all look targets up in that list afterwards.
 * A JSON snapshot of the composing input drives the composition line, candidates and segmentation
 * controls, and snapshots that arrive while candidates are held are kept aside until release. At
 * touch-down a press picks an origin target and a KeyGesture, and at release the gesture's mode
 * decides which action is sent. Several typing keys can be held at once through typingTouches, and
 * their actions are sent in press order.
 */
package st.clest.ime

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import android.widget.OverScroller
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * All user intent leaves through `action`: a name such as letter, backspace or candidate, optional
 * string data, an integer that carries a tone, step count, index or mode value, and two floats.
 * Only letter actions from touch fill the floats, with the touch offset from the key centre
 * divided by the key size. Every other call passes 0f, 0f.
 */
@SuppressLint("ViewConstructor")
@Suppress("LargeClass", "MagicNumber", "TooManyFunctions")
internal class KeyboardView(
    context: Context,
    private val action: (name: String, data: String?, target: Int, x: Float, y: Float) -> Unit,
) : View(context) {
    /**
     * BOTTOM_TOP, HEIGHT and KEY_TOP are dp values that d() turns into pixels. HEIGHT is the
     * measured height before the optional 44 dp selection row is added, and KEY_TOP is where keys
     * start when that row is absent.
     */
    companion object {
        const val BOTTOM_TOP = 263f
        const val HEIGHT = 329f
        const val KEY_TOP = 82f
        /**
         * Target period between repeated edge steps. The tick subtracts the time its own run took
         * before it reschedules.
         */
        private const val HORIZONTAL_TICK_MS = 24L
        /**
         * Index 0 is empty, so a tone of 1..5 picks its superscript directly. Only
         * drawCandidatePanel reads this array; the other renderers build the same array inline.
         */
        private val pinyinToneLabels=arrayOf("","¹","²","³","⁴","⁵")
    }

    /**
     * A hit rectangle recorded while drawing. identify() fills virtualId, and for input-scoped
     * names it also fills the session and revision of the snapshot the target was drawn from.
     * `key` marks real keyboard keys, whose touch areas rebuildKeyTouchBounds enlarges so that
     * neighbouring keys share the gaps between them.
     */
    data class Target(
        val name: String,
        val label: String,
        val rect: RectF,
        val data: String? = null,
        val hint: String = "",
        val virtualId: Int = -1,
        val key: Boolean = false,
        val session: Long? = null,
        val revision: Long? = null
    )
    /**
     * What a delete gesture would remove, supplied through deletePreview. A compositionStart of -1
     * means no composing range is involved. selectedRanges maps a converted unit's selectedIndex
     * to a character range inside that unit's text, and drawComposition paints that range as about
     * to be removed.
     */
    data class DeletePreview(
        val selectedText: String = "",
        val compositionStart: Int = -1,
        val compositionEnd: Int = -1,
        val available: Boolean = true,
        val masked: Boolean = false,
        val selectedRanges: Map<Int, IntRange> = emptyMap()
    )
    // One active pointer on a key, with the state it ends up in when released.
    private data class TypingTouch(
        val pointerId: Int,
        val target: Target,
        val english: Boolean,
        val x: Float,
        val y: Float,
        val rawX: Float,
        val rawY: Float,
        val gesture: KeyGesture,
        var released: Boolean = false,
        var accepted: Boolean = false,
        var tap: Boolean = false
    )

    /**
     * Horizontal scroll of the composition line in pixels. drawComposition clamps it each frame to
     * the range from 0 to the line extent minus the box width.
     */
    private var compositionOffset = 0f
    /**
     * Vertical scroll of the current scroll viewport: expanded candidates, the character grid or
     * the segmentation menu. It is clamped to [0, contentMax] whenever a draw recomputes
     * contentMax.
     */
    private var contentOffset = 0f
    private var contentMax = 0f
    /**
     * When set, the next drawComposition scrolls so that the last selected unit's right edge sits
     * at 60% of the box width. updateSnapshot sets it only when an expanded panel is kept across a
     * new revision.
     */
    private var revealSelectedBoundary = false
    /**
     * Uptime of the last scroll change. drawScrollBar keeps the bar fully visible for 650 ms after
     * it, fades it out over the next 250 ms, and keeps requesting frames until 900 ms have passed.
     */
    private var scrollVisibleAt = 0L
    private var compositionSelecting = false
    private var compositionTouch = false
    /**
     * Set once a touch on the composition line moves more than 12 dp sideways, and clearly more
     * sideways than vertically, while no key gesture mode is active. From then on moves scroll the
     * line or extend a segment selection instead of running key gestures.
     */
    private var compositionDragging = false
    private var compositionStartOffset = 0f
    /**
     * Composition scroll saved when a candidate that keeps later pinyin is pressed. The line is
     * shown from its start during the press, and releaseCandidates puts this value back.
     */
    private var compositionPressOffset: Float? = null
    /**
     * Raw-index range that a drag along the composition line would select, grown from the anchor
     * segment. On release it is sent as input_segment, but only when it differs from the
     * snapshot's selection.
     */
    private var compositionSelectionPreview: IntRange? = null
    private var compositionSelectionAnchor: IntRange? = null
    /**
     * Horizontal scroll of the collapsed candidate strip, clamped to [0, stripMax] in
     * drawCandidates. A horizontal fling moves it through the scroller while flingHorizontal is
     * set.
     */
    private var stripOffset = 0f
    private var stripMax = 0f
    private var startStripOffset = 0f
    /**
     * stripTouch marks a down inside the candidate strip and scrollTouch a down inside a vertical
     * scroll viewport. The two never hold at once, because the strip needs no panel and no
     * expansion while the others need one of them.
     */
    private var stripTouch = false
    private var scrollTouch = false
    /**
     * True once a strip or scroll touch actually scrolls, or at once when the touch stopped a
     * running fling. While set it suppresses press highlights, operation hints, the candidate long
     * press and the release action.
     */
    private var scrollDragging = false
    private var downX = 0f
    private var downY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Snapshot session and revision at touch-down. Release and the candidate long press compare
     * them with the latest snapshot, including a pending one, and drop the action when the input
     * changed under the finger.
     */
    private var downSession = 0L
    private var downRevision = 0L
    /**
     * Newest snapshot received while candidates are held; a later arrival replaces an earlier one.
     * releaseCandidates applies it so the strip does not reshuffle under the finger.
     */
    private var pendingSnapshot: JSONObject? = null
    /**
     * 0 while undecided, 1 for a horizontal strip scroll, -1 when the strip touch turned vertical
     * and is handled as an ordinary gesture. An axis wins once it passes the touch slop and
     * exceeds 1.2 times the other axis.
     */
    private var stripDirection = 0
    /**
     * Flipping this drops the learning display, the scroll state and the loaded candidate pages,
     * and starts a page transition. Assigning the same value still requests a layout.
     */
    var expanded = false
        set(value) {
            if (field != value) { clearLearningDisplay(); resetScroll(); candidatePages.close(); motion.page() }
            field = value; requestLayout()
        }
    /**
     * A language switch cancels a pending candidate long press and hides the double pinyin hints.
     * Gestures already running keep the language captured in fixedEnglish.
     */
    var english = false
        set(value) {
            if (field != value) { removeCallbacks(candidateLongPress); clearLearningDisplay() }
            field = value
        }
    /**
     * Language copied at touch-down, so a gesture keeps the language it started with even if
     * english changes while the finger is down.
     */
    private var fixedEnglish = false
    /**
     * Non-null while a draft can be restored. Draft targets carry it as data, and current()
     * rejects them once the token has changed.
     */
    private var draftToken: String? = null
    var undoAvailable = false
        set(value) { field = value; syncOperationHint(); invalidate() }
    /**
     * Recent AI command actually drawn in the last frame. It is copied into recentAiAtDown at
     * touch-down so that the AI region keeps the same layout for the whole gesture.
     */
    private var drawnRecentAiCommand: AiCommand? = null
    private var recentAiAtDown: AiCommand? = null
    private var updateAvailable = false
    var cursorPreview: Int? = null
        set(value) { field = value; syncOperationHint() }
    private var startOffset = 0f
    private var aiHintReady = false
    /**
     * An extra candidate appended after the local ones when showAiSlot is set and no local
     * candidate has the same id. aiId picks which candidate gets the highlighted face and accent
     * text.
     */
    private var aiCandidate: JSONObject? = null
    private var aiId: String? = null
    private var aiRestoreAvailable = false
    /**
     * The reserved AI slot and the AI region width are captured at touch-down, so the region
     * cannot change size under the finger.
     */
    private var aiSlotAtDown = false
    private var aiWidthAtDown = 0f
    /**
     * A change of scope restarts the target reveal animation. Every assignment refreshes the hint
     * and the frame.
     */
    var aiTargetPreview: AiTargetPreview? = null
        set(value) {
            val previous = field
            if (previous?.scope != value?.scope) motion.targetChanged()
            field = value
            syncOperationHint()
            invalidate()
        }
    /**
     * Target under the primary pointer at touch-down, or null when nothing is pressed or the
     * pressed target is disabled. Most gesture, hint and press drawing logic keys off it, and
     * release and cancelGesture clear it.
     */
    private var origin: Target? = null
    private var drawnAiWidth = 0f
    /**
     * learningHeld is true while the learn key is pressed and the finger stays within its enlarged
     * rect. learningAccessible is toggled by tapping learn and cleared by the next ordinary touch.
     * learningFocused is the letter whose mapping the hint describes.
     */
    private var learningHeld = false
    private var learningAccessible = false
    private var learningFocused: String? = null
    private var velocity: VelocityTracker? = null
    /**
     * Set by cancelGesture and cleared at the next down. While it is set, moves are ignored and
     * the release sends nothing.
     */
    private var cancelled = false
    var deletePreview: DeletePreview? = null
        set(value) { field = value; syncOperationHint() }
    /**
     * Frozen copy of the candidate list while a strip or expanded scroll touch is down.
     * candidateItems returns it instead of the live pages, and updateSnapshot parks new snapshots
     * in pendingSnapshot until it is released.
     */
    private var heldCandidates: List<JSONObject>? = null
    private var pendingCandidateContinuation = false
    /**
     * Category tab that the highlight slides away from during a category change. It is cleared
     * whenever the panel changes.
     */
    private var previousCategory: String? = null
    private var horizontalTickPending = false
    /**
     * True once a second typing key goes down while another is held. It stops edge repeat and
     * makes space or delete drags count only as taps, so two thumbs cannot start a cursor or
     * delete gesture by accident.
     */
    private var overlappingTyping = false
    /**
     * Tells computeScroll whether the scroller's X goes to stripOffset or its Y goes to
     * contentOffset.
     */
    private var flingHorizontal = false
    private var onContentTopChanged: (() -> Unit)? = null
    private var onInteractionStarted: (() -> Unit)? = null
    var onOperationHintChanged: ((OperationHint?) -> Unit)? = null

    fun setOnInteractionStarted(value: (() -> Unit)?) { onInteractionStarted = value }
    @JvmName("setOnOperationHintChangedListener")
    fun setOnOperationHintChanged(value: ((OperationHint?) -> Unit)?) { onOperationHintChanged = value }

    /**
     * Start time of a candidate commit, set from outside. finishDraw records the elapsed
     * milliseconds once and then resets it to 0, so only the first frame after a commit is
     * measured.
     */
    var candidateStartedNanos = 0L
    fun setCommitStartedNanos(nanos: Long) { candidateStartedNanos = nanos }
    private var predictions: PredictionOffer? = null
    fun setPredictions(offer: PredictionOffer?) { predictions = offer; invalidate() }
    /**
     * Screen density. d() multiplies by it, and every layout constant in this class is a dp value
     * passed through d().
     */
    private val density = resources.displayMetrics.density
    private fun d(value: Float) = value * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Resolved through UiStyle.palette on every access, so the colour getters below always read
     * the palette it currently returns.
     */
    private val palette: UiStyle.Palette get() = UiStyle.palette(context)
    private val bg get() = palette.background
    private val ink get() = palette.ink
    private val green get() = palette.accent
    /**
     * Animation state read while drawing: press and release amounts, key pull, page entrance, AI
     * opacity and the target reveal. Several setters start its transitions.
     */
    internal val motion = KeyboardMotion(this)
    private val regularFont = Typeface.create("sans-serif", Typeface.NORMAL)
    /**
     * Arranges the composition into units with left and right positions, text and selected index.
     * drawComposition, composition drags and the accessibility segment actions all read these
     * units.
     */
    private val compositionLine = CompositionLine(density)
    private val compositionViewport = RectF()
    private var revealComposition = true
    private val candidateLayout = CandidateLayout(density, regularFont)
    /**
     * Stored as the panel value "segmentation". Assigning false clears panel only when it
     * currently is the segmentation menu; otherwise the setter returns without touching panel.
     */
    private var segmentationMenu: Boolean
        get() = panel == "segmentation"
        set(value) {
            panel = if (value) "segmentation" else if (panel == "segmentation") "" else return
        }
    /**
     * A 44 dp row for the segmentation controls, present only on the plain keyboard (no panel, not
     * expanded) while the snapshot has a selection. It pushes every key down and adds to the
     * measured height.
     */
    private val selectionExtra
        get() = if (panel.isEmpty() && !expanded && !segmentationMenu &&
            snapshot.optJSONObject("selection") != null
        ) 44f else 0f
    /**
     * Top of the key area in dp: 82 without a selection and 126 with one.
     */
    private val keyTop get() = selectionExtra + KEY_TOP

    /**
     * Rebuilt from scratch on every draw. targetAt picks the last match, so whatever is drawn on
     * top must be added later.
     */
    private var targets = mutableListOf<Target>()
    /**
     * Enlarged touch rectangles for keys, by virtual id, rebuilt in finishDraw. Targets without an
     * entry fall back to their drawn rect.
     */
    private var keyTouchBounds = emptyMap<Int, RectF>()
    /**
     * Maps a target's identity string to a stable id, so a key keeps its id from frame to frame.
     * finishDraw forgets ids not drawn in a frame, while nextVirtualId keeps counting, so a
     * forgotten id is never handed out again.
     */
    private val virtualIds = mutableMapOf<String, Int>()
    private var nextVirtualId = 1
    /**
     * Text form of all targets from the last frame. Any change sends one content-changed
     * accessibility event.
     */
    private var accessibilitySignature = ""
    /**
     * Names whose action depends on the exact input state. Their identity and validity are tied to
     * the snapshot's session and revision.
     */
    private fun scopedInput(name: String) = name.startsWith("input_") || name in
        setOf("candidate", "draft", "dismiss_draft")

    // Input targets are bound to the current session and revision, so their ids change with the input.
    private fun identify(target: Target): Target {
        val binding = if (scopedInput(target.name)) {
            "${snapshot.optLong("session")}:${snapshot.optLong("revision")}"
        } else {
            ""
        }
        // NUL separators keep the fields from running together, so label "ab" with data "c" and
        // label "a" with data "bc" get different ids. For scoped inputs the binding makes each
        // revision produce new ids.
        val key = "${target.name}\u0000${target.label}\u0000${target.data}\u0000$binding"
        return target.copy(
            virtualId = virtualIds.getOrPut(key) { nextVirtualId++ },
            session = if (scopedInput(target.name)) snapshot.optLong("session") else null,
            revision = if (scopedInput(target.name)) snapshot.optLong("revision") else null,
        )
    }
    /**
     * Runs after the system long-press timeout from a candidate down. It opens the word card only
     * if the same candidate is still the origin, nothing scrolled or cancelled, the gesture can
     * still tap, the view is attached, and neither the current nor the pending snapshot changed
     * since down.
     */
    private val candidateLongPress = Runnable {
        val target = origin
        val latest = pendingSnapshot ?: snapshot
        if (target?.name == "candidate" && !cancelled && !scrollDragging && gesture.canTap &&
            isAttachedToWindow && downSession == latest.optLong("session") &&
            downRevision == latest.optLong("revision")
        ) {
            cancelGesture()
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            action("card", target.data, 0, 0f, 0f)
        }
    }
    /**
     * True while anything is pressed: an origin, the learn key, or a typing touch that has not
     * been released.
     */
    internal val isInteracting get() = origin != null || learningPointer >= 0 ||
        typingTouches.any { !it.released }
    /**
     * Compared by JSON text, so assigning an equal scheme does nothing. A real change hides the
     * learning display and rebuilds learningHints from the new scheme, or sets it to null when the
     * scheme is null.
     */
    internal var doublePinyinScheme: JSONObject? =
        if (FeaturePlugins.active(context, "double_pinyin")) DoublePinyinSchemes.selected(context).scheme else null
        set(value) {
            if (field?.toString() == value?.toString()) return
            clearLearningDisplay()
            field = value
            learningHints = value?.let(::DoublePinyinHints)
            invalidate()
        }
    /**
     * Built once from the initial scheme; the scheme setter keeps it in step afterwards.
     */
    private var learningHints: DoublePinyinHints? = doublePinyinScheme?.let(::DoublePinyinHints)
    private var interactionPointer = -1
    private var learningPointer = -1
    private var learningRect = RectF()
    /**
     * Turning the learn key on or off hides any learning display that is showing.
     */
    internal var learningKeyEnabled = DoublePinyinSchemes.learningKey(context)
        set(value) {
            if (field != value) clearLearningDisplay()
            field = value
            invalidate()
        }
    /**
     * The learn key is drawn, and hints may show, only on the Chinese letters layout with a double
     * pinyin scheme, no panel and no expansion.
     */
    private val learningAvailable
        get() = learningKeyEnabled && doublePinyinScheme != null && !english &&
            keyLayout == KeyLayout.LETTERS && panel.isEmpty() && !expanded
    /**
     * Hints show while the learn key is held, or after it was tapped (learningAccessible), as long
     * as learning is still available.
     */
    internal val learningHintVisible get() = learningAvailable && (learningHeld || learningAccessible)
    private fun isAi(name: String?) = name == "ai_edit" || name == "ai_recent"
    @JvmName("isAiName") private fun String?.isAi() = isAi(this)
    private fun hasComposition(state: JSONObject) = state.hasComposition()
    /**
     * The target reveal restarts only when no touch is active, because during a gesture the region
     * keeps recentAiAtDown.
     */
    var recentAiCommand: AiCommand? = null
        set(value) {
            if (field == value) return
            field = value
            if (origin == null) motion.targetChanged()
            invalidate()
        }
    /**
     * Keys that can be held together with other keys. Only these become TypingTouch entries, and
     * only they let a second pointer join as typing.
     */
    private fun typingKey(target: Target?) = target != null && panel.isEmpty() && !expanded &&
        target.name in setOf("letter", "literal", "space", "delete", "enter")
    /**
     * Gesture state of the current origin: mode, tone index, steps and selection flags. Each down
     * replaces it, and selectTypingTouch swaps in a typing touch's own gesture.
     */
    private var gesture = KeyGesture("", false)
    private val typingTouches = mutableListOf<TypingTouch>()
    /**
     * A change cancels any gesture in progress, because the toolbar slots shift when the phrases
     * entry appears or disappears.
     */
    var libraryEntryVisible = FeaturePlugins.library(context)
        set(value) {
            if (field != value) {
                cancelGesture()
                field = value
                invalidate()
            }
        }
    /**
     * Width in dp of the left toolbar: 40 while composing (only hide is drawn), otherwise 80 for
     * hide and menu, or 120 with the phrases entry.
     */
    private val toolsWidth
        get() = if (hasComposition(snapshot)) 40f else if (libraryEntryVisible) 120f else 80f
    /**
     * Turning emoji off leaves the emoji panel, forgets the recents and removes emoji targets at
     * once, so a tap before the next draw cannot reach them.
     */
    var emojiEnabled = FeaturePlugins.active(context, "emoji")
        set(value) {
            if (field == value) return
            cancelGesture()
            field = value
            if (!value) {
                if (panel == "emoji") panel = ""
                recentEmoji = emptyList()
                targets.removeAll { isEmoji(it.name) }
            }
            invalidate()
        }
    val emojiCatalog by lazy { EmojiCatalog.load(context) }
    var recentEmoji: List<String> = emptyList()
    @JvmName("updateRecentEmoji")
    fun setRecentEmoji(value: List<String>) { recentEmoji = value; invalidate() }
    var emojiCategory = "smileys"
        private set
    var recentSymbols: List<String> = emptyList()
    @JvmName("updateRecentSymbols")
    fun setRecentSymbols(value: List<String>) { recentSymbols = value; invalidate() }
    var symbolCategory = "chinese"
        private set
    /**
     * The emoji and symbol panels share the grid, the category tabs and the scroll viewport.
     */
    private val characterPanel get() = panel in setOf("emoji", "symbols")
    private val activeCategory get() = if (panel == "symbols") symbolCategory else emojiCategory
    /**
     * Candidate paging. drawCandidates asks the host for more with candidate_more once scrolling
     * nears the end of the loaded items.
     */
    val candidatePages = CandidatePages()
    private val scrollViewport = RectF()
    /**
     * One scroller drives both strip and vertical flings; flingHorizontal selects the axis.
     */
    private val scroller = OverScroller(context)
    /**
     * Asking for "emoji" while emoji is disabled yields the empty panel. A real change cancels a
     * horizontal or phrases gesture in progress, hides learning hints, forgets the previous
     * category, resets scroll and starts a page transition.
     */
    var panel = ""
        set(value) {
            val normalized = if (value == "emoji" && !emojiEnabled) "" else value
            if (field == normalized) return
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
            field = normalized
        }
    /**
     * Quick emoji and symbols may change at any time. fixedEmoji and fixedSymbols are copies taken
     * at touch-down, so a pick gesture's tone index keeps pointing at the entry shown when the
     * finger went down.
     */
    var quickEmoji: List<String> = EmojiSettings.defaults
    private var fixedEmoji: List<String> = EmojiSettings.defaults
    var chineseSymbols: List<String> = SymbolSettings.defaults(false)
    var englishSymbols: List<String> = SymbolSettings.defaults(true)
    private var fixedSymbols: List<String> = SymbolSettings.defaults(false)
    private val quickSymbols get() = if (english) englishSymbols else chineseSymbols
    /** The bindings saved on the shortcuts screen, resolved by the service; empty keeps each letter's own alternate. */
    var shortcuts: Map<String, List<ShortcutAction.Choice>> = emptyMap()
        set(value) { field = value; invalidate() }
    private var fixedPhrases: List<QuickPhrase> = emptyList()
    /**
     * Accessibility action ids for quick phrases start at 0x02000000, which is the 33554432
     * threshold that performAction checks, and they keep growing on every change. An id from an
     * older node therefore never matches a newer phrase.
     */
    private var nextPhraseAction = 0x02000000
    private var phraseActions: Map<Int, QuickPhrase> = emptyMap()

    /**
     * Keeps at most five phrases. For example, three phrases assigned while nextPhraseAction is
     * 0x02000000 get ids 0x02000000 to 0x02000002, and the counter moves to 0x02000003. Clearing
     * the signature forces an accessibility refresh on the next draw.
     */
    internal var quickPhrases: List<QuickPhrase> = emptyList()
        set(value) {
            val capped = value.take(5)
            if (field == capped) return
            field = capped
            phraseActions = capped.mapIndexed { index, _ -> nextPhraseAction + index to capped[index] }.toMap()
            nextPhraseAction += capped.size
            accessibilitySignature = ""
            invalidate()
        }
    var pasteToken: String? = null
    var showAiSlot = false
    /**
     * When canEdit changes, the AI region animates in or out, with the second argument depending
     * on the reason text. Losing canEdit while an AI key is held cancels that gesture, and a scope
     * change restarts the reveal unless a target preview is shown.
     */
    var aiEntry = AiEntryState()
        set(value) {
            if (field == value) return
            val previous = field
            field = value
            if (previous.canEdit != value.canEdit) {
                motion.aiVisibility(value.canEdit, value.reason != "隐私输入")
            }
            if (!value.canEdit && isAi(origin?.name)) cancelGesture()
            if (previous.scope != value.scope && aiTargetPreview == null) motion.targetChanged()
            invalidate()
        }
    /**
     * Context text from the host. The cursor hint shows it when no caret preview exists, and
     * clears it at every down.
     */
    var cursorContext: String = ""
        set(value) {
            field = value
            syncOperationHint()
        }
    /**
     * Tracks whether the finger rests near a side edge during a horizontal gesture. Its direction
     * (-1, 0 or 1) drives the repeated steps and the status text.
     */
    private val horizontalEdge = HorizontalEdge()
    /**
     * Set by horizontalResult. A non-empty status or an invalid result stops edge repeat until
     * stopHorizontal resets both, at the next down, release or cancel.
     */
    private var horizontalStatus = ""
    private var horizontalValid = true

    // Repeats edge steps of a held horizontal gesture about every 24 ms, never faster than every 8 ms.
    private val horizontalTick = object : Runnable {
        override fun run() {
            horizontalTickPending = false
            // Any of these conditions ends the repeat chain without rescheduling. A new chain only
            // starts from scheduleHorizontalTick during a later move.
            if (origin == null || cancelled || overlappingTyping || !gesture.horizontal || !horizontalValid) return
            val started = SystemClock.uptimeMillis()
            // The edge tracker returns how many steps are due at this time, possibly 0.
            val delta = horizontalEdge.tick(gesture.mode, started)
            if (delta != 0) {
                val before = gesture.steps
                gesture.advanceHorizontal(delta)
                dispatchHorizontalPreview()
                // Timed steps are accepted only while the gesture is still valid after the preview
                // was sent.
                if (horizontalValid) gesture.acceptTimedHorizontal(before)
                syncOperationHint()
                invalidate()
            }
            // Subtracts the time this run took, so a run that lasted 5 ms schedules the next one
            // after 19 ms, and never sooner than 8 ms.
            scheduleHorizontalTick((HORIZONTAL_TICK_MS - (SystemClock.uptimeMillis() - started)).coerceAtLeast(8L))
        }
    }
    // Reveals the AI hint only while the AI key is still held and has not been dragged.
    private val revealAiHint = Runnable {
        // The hint appears only if the AI key is still the origin 180 ms after down, without a
        // drag or cancel.
        if (isAi(origin?.name) && !cancelled && !gesture.dragged) {
            aiHintReady = true
            syncOperationHint()
        }
    }
    var enterLabel: String = "↵"
    /**
     * Compared by identity. A layout change ends a horizontal gesture, a pending long press and
     * the learning display, and starts a page transition; every assignment requests a layout.
     */
    var keyLayout = KeyLayout.LETTERS
        set(value) {
            if (field !== value) {
                if (origin != null && gesture.horizontal) cancelGesture()
                removeCallbacks(candidateLongPress); clearLearningDisplay(); motion.page()
            }
            field = value; requestLayout()
        }
    /**
     * Last contentTop seen by onDraw. It starts at -1, so the first draw always notifies
     * onContentTopChanged.
     */
    private var drawnContentTop = -1
    private var disabledTools = setOf<String>()
    var status = ""
    private var preview = ""
    var deleteActionStatus = ""
    private var displayedSnapshot: JSONObject = JSONObject().put("raw", "")
    /**
     * Reading returns what is displayed, which can lag behind the latest snapshot while candidates
     * are held. Writing goes through updateSnapshot without keeping an expanded panel.
     */
    var snapshot: JSONObject
        get() = displayedSnapshot
        set(value) = updateSnapshot(value, false)
    /**
     * A 34 dp band left blank at the top, and clipped out by onDraw, when the plain keyboard has
     * no composition. It is 0 otherwise.
     */
    val contentTop: Int get() = if (panel.isEmpty() && !expanded && !hasComposition(snapshot)) d(34f).toInt() else 0

    init {
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Always clears the pending flag, even if nothing was posted.
     */
    private fun cancelHorizontalTick() {
        removeCallbacks(horizontalTick)
        horizontalTickPending = false
    }

    /**
     * Posts at most one tick at a time, and only while a horizontal gesture is held, valid, free
     * of a status and resting at an edge. The pending flag records whether postDelayed accepted
     * the runnable.
     */
    private fun scheduleHorizontalTick(delay: Long = HORIZONTAL_TICK_MS) {
        if (
            !horizontalTickPending &&
                origin != null &&
                !cancelled &&
                !overlappingTyping &&
                gesture.horizontal &&
                horizontalValid &&
                horizontalStatus.isEmpty() &&
                horizontalEdge.direction != 0
        ) {
            horizontalTickPending = postDelayed(horizontalTick, delay)
        }
    }

    /**
     * The host's report of how many steps it actually applied for the current horizontal gesture.
     * The gesture is moved by actual minus its current steps, so a report of 3 while steps is 5
     * advances it by -2.
     */
    internal fun horizontalResult(actual: Int, status: String = "", valid: Boolean = true) {
        if (!gesture.horizontal) return
        gesture.advanceHorizontal(actual - gesture.steps)
        horizontalStatus =
            status.ifEmpty {
                // A range selection back at zero steps but not at its origin gets a default
                // status, which stops edge repeat.
                if (valid && gesture.rangeSelection && gesture.steps == 0 && !gesture.atOrigin) {
                    "已回到起始范围"
                } else {
                    ""
                }
            }
        horizontalValid = valid
        if (!valid || horizontalStatus.isNotEmpty()) {
            cancelHorizontalTick()
            horizontalEdge.stop()
        }
    }

    /**
     * Called on every down, release and cancel, so a status from one gesture never blocks the
     * next.
     */
    private fun stopHorizontal() {
        cancelHorizontalTick()
        horizontalEdge.stop()
        horizontalStatus = ""
        horizontalValid = true
    }

    /**
     * Sends the current step count for the modes that preview live; every other mode sends
     * nothing.
     */
    private fun dispatchHorizontalPreview() {
        when (gesture.mode) {
            "cursor" -> action("cursor_preview", null, gesture.steps, 0f, 0f)
            "delete" -> action("delete_preview", null, gesture.steps, 0f, 0f)
            "ai_selection" -> action("ai_preview", "selection", gesture.steps, 0f, 0f)
        }
    }

    // Renders raw input units in [from, to), appending superscript tone marks.
    private fun displayUnits(from: Int, to: Int): String {
        val raw = snapshot.optString("raw")
        val units = snapshot.optJSONArray("units")
        return buildString {
            // Both bounds are clamped to raw, so to = 10 on a 6-character raw stops at 6, and a
            // start past the end gives an empty range.
            for (index in from.coerceIn(0, raw.length) until to.coerceIn(from.coerceIn(0, raw.length), raw.length)) {
                append(raw[index])
                // A missing units array or entry counts as tone 0, which adds nothing.
                val tone = units?.optJSONObject(index)?.optInt("tone", 0) ?: 0
                if (tone in 1..5) append(arrayOf("", "¹", "²", "³", "⁴", "⁵")[tone])
            }
        }
    }

    /**
     * Also lowers the ready flag, so a later AI press waits the full delay again.
     */
    private fun clearAiHintDelay() {
        removeCallbacks(revealAiHint)
        aiHintReady = false
    }

    /**
     * Builds the hint for the gesture in progress, or returns null. AI keys show one only after
     * the reveal delay or once the gesture has an action, and an AI drag without an action shows
     * none. Other keys need a non-empty mode and a drag (tone also shows without one), plus either
     * an action or, for pick modes, a position away from the origin and not activated.
     */
    private fun operationHint(): OperationHint? {
        val key = origin ?: return null
        if (cancelled || scrollDragging) return null
        if (isAi(key.name)) {
            // Disabled AI editing or an AI drag that selects nothing hides the hint completely.
            if (!aiEntry.canEdit || (gesture.dragged && !gesture.hasAction)) return null
            if (!gesture.hasAction && !aiHintReady) return null
            val preview = aiTargetPreview
            return if (preview == null) {
                this.preview.takeIf(String::isNotBlank)?.let { message -> OperationHint("ai", message) }
            } else {
                val title = if (key.name == "ai_recent") key.label else "AI"
                OperationHint(
                    "ai",
                    title,
                    detail = "${preview.label} · ${preview.count} 字",
                )
            }
        }
        // A tone hint shows before any drag; every other mode needs the finger to have dragged.
        if ((!gesture.dragged && gesture.mode != "tone") || gesture.mode.isEmpty()) return null
        // These modes get no structured hint here; their text is only stored through setPreview.
        if (
            gesture.mode in
                setOf(
                    "uppercase",
                    "alternate",
                    "undo",
                )
        ) {
            return null
        }
        // The delete-action hint labels the target as unavailable, pinyin, nothing when masked, or
        // a character count. selected is the tone minus one, so tone 1 selects the first label.
        if (gesture.mode == "delete_action") {
            if (!gesture.hasAction) return null
            val preview = deletePreview
            val count =
                when {
                    preview == null || !preview.available -> "不可用"
                    preview.compositionStart >= 0 -> "拼音"
                    preview.masked -> ""
                    else -> "${HintText.count(preview.selectedText)} 字"
                }
            return OperationHint(
                "delete_action",
                count,
                choices = DeleteActions.labels,
                selected = gesture.tone - 1,
                destructive = preview?.available == true,
                description = deleteActionStatus.ifEmpty {
                    "${DeleteActions.labels[gesture.tone - 1]} · $count"
                },
            )
        }
        // Maps alternate and symbol_pick to "symbol" and emoji_pick to "emoji"; any other mode is
        // used as is.
        val mode = if (gesture.mode == "alternate") "symbol" else if (gesture.mode == "symbol_pick") "symbol" else if (gesture.mode == "emoji_pick") "emoji" else gesture.mode
        val projectedSelection =
            gesture.mode in setOf("tone", "emoji_pick", "symbol_pick", "layout", "phrase_pick")
        // For pick modes, a gesture that has been activated or is back at its origin shows no
        // hint.
        if (!gesture.hasAction && (!projectedSelection || gesture.activated || gesture.atOrigin)) {
            return null
        }
        return when (gesture.mode) {
            "cursor" -> {
                // With neither a moved caret nor host context, the hint falls back to the preview
                // text or a fixed message. With a preview caret, the raw text, tones included, is
                // split at the caret and passed to HintText.cursor.
                val moved = cursorPreview != null
                if (!moved && cursorContext.isEmpty()) {
                    val message = preview.ifEmpty { "当前输入框暂不支持拖动光标" }
                    return OperationHint("cursor", message)
                }
                val title = ""
                val caretText = cursorPreview?.let { caret ->
                    HintText.cursor(displayUnits(0, caret), displayUnits(caret, snapshot.optString("raw").length))
                } ?: cursorContext
                OperationHint("cursor", title, caretText, description = preview)
            }
            "clipboard" -> OperationHint("clipboard", "最近复制")
            "delete" -> {
                // No preview yet means the host has not answered, so no hint is shown.
                val preview = deletePreview ?: return null
                if (!preview.available) {
                    val message = "当前输入框暂不支持拖动删除"
                    return OperationHint("delete", message, description = message)
                }
                val composing = preview.compositionStart >= 0
                // While composing, the removed text is the selected committed text followed by the
                // pinyin letters in the composition range.
                val selected =
                    if (composing) {
                            preview.selectedText +
                                displayUnits(preview.compositionStart, preview.compositionEnd)
                        } else {
                            preview.selectedText
                        }
                if (selected.isEmpty()) return OperationHint("delete", "没有可删除的内容")
                // Composing deletes list up to two parts: a character count from HintText.count,
                // and a letter count of compositionEnd minus compositionStart, so the range 3 to 7
                // gives 4 letters. Empty parts are left out.
                val units =
                    if (composing) {
                            listOfNotNull(
                                preview.selectedText.takeIf(String::isNotEmpty)?.let { "${HintText.count(it)} 字" },
                                (preview.compositionEnd - preview.compositionStart).takeIf { it > 0 }?.let { "$it 个字母" },
                            ).joinToString("、")
                        } else {
                            if (preview.masked) "" else "${HintText.count(selected)} 字"
                        }
                OperationHint("delete", "删除", detail = units, destructive = true, description =
                    listOf("删除", units).filter(String::isNotEmpty).joinToString(" "))
            }
            "expand" -> OperationHint("expand", "展开候选", description = "松手展开候选")
            "emoji_pick", "symbol_pick" -> {
                // Choices come from the copies fixed at touch-down, so the index shown matches
                // what release will commit.
                val symbols =
                    if (mode == "emoji") fixedEmoji else fixedSymbols
                val title = if (mode == "emoji") "表情" else "符号"
                OperationHint(
                    mode,
                    "",
                    choices = symbols,
                    selected = gesture.tone - 1,
                    description = if (gesture.tone > 0) "$title ${symbols[gesture.tone - 1]} · 松手输入" else "选择$title",
                )
            }
            "phrase_pick" -> {
                // getOrNull turns tone 0 or an index past the list into the generic prompt.
                val phrase = fixedPhrases.getOrNull(gesture.tone - 1)
                OperationHint(
                    "phrase",
                    "常用",
                    choices = fixedPhrases.map { it.label },
                    selected = gesture.tone - 1,
                    description = if (phrase != null) {
                        "${gesture.tone}/${fixedPhrases.size} · ${phrase.label} · 松手粘贴"
                    } else {
                        "下拉选择常用内容"
                    },
                )
            }
            "layout" -> {
                // Tone n maps to the n-th InputMode entry; tone 0 shows the generic prompt.
                val option = InputMode.entries.getOrNull(gesture.tone - 1)
                OperationHint(
                    "layout",
                    "",
                    choices = InputMode.labels,
                    selected = gesture.tone - 1,
                    description = option?.let { "${it.label} · 松手切换" } ?: "选择输入模式",
                )
            }
            "tone" -> {
                // The description differs for composition segments and for other keys, and names
                // the tone only once one is chosen.
                val tones = InputTones.marks
                OperationHint(
                    "tone",
                    "声调",
                    choices = tones,
                    selected = gesture.tone - 1,
                    description = if (gesture.tone == 0) "选择声调" else "${gesture.tone} 声".let { tone ->
                        if (key.name == "input_segment") "${key.label} · $tone · 松手修改" else "${key.label} · $tone · 松手输入"
                    },
                )
            }
            "uppercase" -> null
            "alternate" -> null
            else -> null
        }
    }

    /**
     * Merges the gesture hint, the double pinyin fallback and the horizontal edge status into one
     * OperationHint and hands it to onOperationHintChanged. When a listener is set, each call
     * delivers the result, null included, so the listener can clear its display.
     */
    private fun syncOperationHint() {
        // While double pinyin learning is shown, the focused key's mapping (or the scheme overview) is the fallback hint.
        val reference = if (learningHintVisible) {
            val key = learningFocused
            val mapping = key?.let { learningHints?.keys?.get(it) }
            if (key != null && mapping != null) {
                OperationHint(
                    "double_learning", key.uppercase(Locale.ROOT),
                    (mapping.initials + mapping.finals + mapping.exceptions).joinToString(" / "),
                    description = mapping.description
                )
            } else {
                // With no focused key the hint shows the scheme name and a fixed detail text.
                OperationHint("double_learning", doublePinyinScheme?.optString("name") ?: "", "\u58f0\u6bcd\u5728\u4e0a \u00b7 \u97f5\u6bcd\u5728\u4e0b")
            }
        } else {
            null
        }
        // A gesture hint always wins over the learning fallback.
        var hint = operationHint() ?: reference
        // A gesture that would cancel on release overrides everything else. Otherwise the host
        // status comes first, then the text for the edge direction.
        val gestureStatus = if (horizontalValid && gesture.cancelOnRelease) {
            "\u677e\u624b\u53d6\u6d88"
        } else {
            horizontalStatus.ifEmpty {
                when (horizontalEdge.direction) {
                    -1 -> "\u2190 \u6309\u4f4f\u7eed\u79fb"
                    1 -> if (gesture.rangeSelection) "\u6309\u4f4f\u7f29\u9009 \u2192" else "\u6309\u4f4f\u7eed\u79fb \u2192"
                    else -> ""
                }
            }
        }
        val callback = onOperationHintChanged
        if (callback != null) {
            // Status is merged only during a held horizontal gesture. Without a gesture hint it
            // becomes the title of a new hint in the gesture's mode.
            if (gesture.horizontal && origin != null && gestureStatus.isNotEmpty()) {
                // AI hints get a shorter form of the gesture status.
                val compactStatus = if (hint?.kind == "ai") {
                    when (gestureStatus) {
                        "\u6309\u4f4f\u7f29\u9009 \u2192" -> "\u7f29\u9009 \u2192"
                        "\u5df2\u5230\u53ef\u6838\u5bf9\u8303\u56f4\u4e0a\u9650" -> "\u8303\u56f4\u4e0a\u9650"
                        "\u8f93\u5165\u72b6\u6001\u65e0\u6cd5\u786e\u8ba4\uff0c\u5df2\u505c\u6b62" -> "\u5df2\u505c\u6b62"
                        "\u2190 \u6309\u4f4f\u7eed\u79fb" -> "\u2190 \u7eed\u9009"
                        else -> gestureStatus
                    }
                } else {
                    gestureStatus
                }
                hint = if (hint == null) {
                    OperationHint(gesture.mode, gestureStatus)
                } else {
                    // The counter joins only non-empty parts, so an empty counter yields just the
                    // compact status, while the description always gets the full status appended.
                    hint.copy(
                        counter = listOf(hint.counter, compactStatus).filter { it.isNotEmpty() }.joinToString(" \u00b7 "),
                        description = hint.description + " \u00b7 " + gestureStatus
                    )
                }
            }
            callback(hint)
        }
    }

    /**
     * The preview scope wins over the entry's scope; the result is empty whenever AI editing is
     * unavailable.
     */
    private val displayedAiScope: String get() = if (aiEntry.canEdit) aiTargetPreview?.scope ?: aiEntry.scope else ""

    fun getAiRestoreAvailable(): Boolean = aiRestoreAvailable
    fun setAiRestoreAvailable(value: Boolean) { aiRestoreAvailable = value }
    /**
     * While composing, enter always shows the plain return arrow, whatever enterLabel says.
     */
    private val effectiveEnterLabel: String get() = if (hasComposition(snapshot)) "\u21b5" else enterLabel

    /**
     * Resets display state only; learningPointer is left to the touch code.
     */
    private fun clearLearningDisplay() {
        learningHeld = false; learningAccessible = false; learningFocused = null
        syncOperationHint(); invalidate()
    }

    fun getOnContentTopChanged(): (() -> Unit)? = onContentTopChanged
    fun setOnContentTopChanged(value: (() -> Unit)?) { onContentTopChanged = value }
    fun getDisabledTools(): Set<String> = disabledTools
    fun setDisabledTools(value: Set<String>) { disabledTools = value }
    fun getUpdateAvailable(): Boolean = updateAvailable
    fun setUpdateAvailable(value: Boolean) { updateAvailable = value }

    private fun isEmoji(name: String): Boolean = name in setOf("emoji", "emoji_commit", "emoji_category")

    /**
     * A new session or revision ends a horizontal gesture and any pending long press at once.
     * While candidates are held, the snapshot is only parked and applied later by
     * releaseCandidates. Otherwise a new revision resets scroll, the AI candidate and the delete
     * preview, and collapses the panel unless continueCandidates keeps it expanded within the same
     * session while composition remains.
     */
    fun updateSnapshot(value: JSONObject, continueCandidates: Boolean = false) {
        val sameSession = value.optLong("session") == snapshot.optLong("session")
        if (origin != null && gesture.horizontal && (!sameSession || value.optLong("revision") != snapshot.optLong("revision"))) cancelGesture()
        if (!sameSession || value.optLong("revision") != snapshot.optLong("revision")) removeCallbacks(candidateLongPress)
        // Parking happens after the cancels above, so a stale gesture still ends while the display
        // keeps the old snapshot.
        if (heldCandidates != null) {
            pendingSnapshot = value; pendingCandidateContinuation = continueCandidates
            return
        }
        if (!sameSession || value.optLong("revision") != snapshot.optLong("revision")) {
            // For example, picking a partial candidate in the expanded panel keeps it open if the
            // host passes continueCandidates and letters remain.
            val keepExpanded = continueCandidates && expanded && sameSession && hasComposition(value)
            revealComposition = true; revealSelectedBoundary = keepExpanded; aiId = null; aiCandidate = null
            // The expanded setter also clears the learning display and closes candidate pages, but only if
            // the expanded state actually flips.
            resetScroll(); stripOffset = 0f; expanded = keepExpanded; deletePreview = null
        }
        // Candidate pages are updated for every applied snapshot, including one that keeps the
        // same revision.
        candidatePages.update(value)
        // Assigning false closes only the segmentation menu, so every applied snapshot closes that
        // menu and leaves other panels alone.
        displayedSnapshot = value; segmentationMenu = false; requestLayout(); invalidate()
    }
    /**
     * During a touch the reservation is frozen at its value from down. Otherwise the slot stays
     * reserved while the AI region is still fading out.
     */
    private val reserveAiSlot get() = if (origin != null) aiSlotAtDown else aiEntry.canEdit || motion.aiOpacity > 0f

    /**
     * A target bound to a session and revision is stale once the snapshot moves on. Draft targets
     * also need the current draftToken, no panel and no composition.
     */
    private fun current(target: Target): Boolean {
        target.session?.let {
            if (it != snapshot.optLong("session") || target.revision != snapshot.optLong("revision")) return false
        }
        return target.name !in setOf("draft", "dismiss_draft") || draftToken != null && target.data == draftToken && panel.isEmpty() && !hasComposition(snapshot)
    }

    /**
     * Feature and state checks by target name. In the menu and edit panels, tools listed in
     * disabledTools are also disabled.
     */
    private fun enabled(target: Target): Boolean {
        if (!current(target) || (isEmoji(target.name) && !emojiEnabled) || (isAi(target.name) && !aiEntry.canEdit) || (target.name == "phrases" && !libraryEntryVisible) || (target.name == "clipboard" && !FeaturePlugins.active(context, "copied"))) return false
        return panel !in setOf("menu", "edit") || target.name !in disabledTools
    }

    fun getPreview(): String = preview

    fun setPreview(value: String) { preview = value; syncOperationHint() }

    fun getAiId(): String? = aiId
    fun setAiId(value: String?) { aiId = value }
    fun getAiCandidate(): JSONObject? = aiCandidate
    fun setAiCandidate(value: JSONObject?) { aiCandidate = value }
    fun getDraftToken(): String? = draftToken

    fun setDraftToken(value: String?) { if (draftToken == value) return; draftToken = value; invalidate() }
    /**
     * Takes whatever width is offered and a fixed height: 329 dp, or 373 dp with the selection
     * row.
     */
    override fun onMeasure(w: Int, h: Int) { setMeasuredDimension(MeasureSpec.getSize(w), d(HEIGHT + selectionExtra).toInt()) }
    /**
     * Uses the emoji catalog typeface for one fixed glyph and for every catalog entry while emoji
     * is enabled, and the regular font otherwise. The size is in dp.
     */
    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, color: Int = ink, center: Boolean = false) {
        paint.color = color; paint.textSize = d(size); paint.typeface = if (emojiEnabled && (value == "\u263a" || emojiCatalog.entries.contains(value))) emojiCatalog.typeface else regularFont; paint.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        canvas.drawText(value, x, y, paint)
    }

    /**
     * Records a target and draws it with its press state. Targets drawn with a key face get a
     * shadowed rounded face that shrinks slightly when pressed, by 1.6% horizontally and 2.4%
     * vertically at full press. Non-key targets get a flat face only when pressed or highlighted.
     */
    private fun add(c: Canvas, name: String, label: String, l: Float, t: Float, r: Float, b: Float, data: String? = null, hint: String = "", key: Boolean = false) {
        // Delete always carries the undo icon in its corner, matching its pull-down undo gesture.
        val hintedIcon = if (name == "delete") "undo" else null
        val hasHint = hint.isNotEmpty() || hintedIcon != null
        val bounds = RectF(l, t, r, b)
        val target = identify(Target(name, label, bounds, data, hint, key = key))
        targets.add(target)
        // While a scroll drag is running, no target looks pressed, so cells the finger passes over
        // stay plain.
        val touched = when {
            scrollDragging -> false
            name == "learn" && learningHintVisible -> true
            origin?.virtualId == target.virtualId -> true
            typingTouches.any { !it.released && it.target.virtualId == target.virtualId } -> true
            else -> false
        }
        // Pressed targets read their amount from motion, and the target just released fades
        // through motion.release.
        val pressed = if (touched) motion.pressAmount(target.virtualId) else if (motion.releasedId == target.virtualId) motion.release else 0f
        val utility = name in setOf("mode", "emoji", "symbols", "delete", "backspace")
        val settingsKey = panel in setOf("menu", "edit") && key
        // The snapshot's first candidate is tinted even when it is not pressed.
        val primaryCandidate = name == "candidate" && data == snapshot.optJSONArray("candidates")?.optJSONObject(0)?.optString("id")
        val aiCandidate = name == "candidate" && data == aiId
        var fill = when {
            name == "enter" -> palette.accent
            settingsKey -> palette.key
            utility -> palette.utility
            else -> palette.key
        }
        c.save()
        if (key && pressed > 0f) {
            // Scaling happens around the key centre inside the save, so only this key's drawing is
            // affected.
            val scale = 1f - 0.016f * pressed
            c.scale(scale, 1f - 0.024f * pressed, bounds.centerX(), bounds.centerY())
        }
        val keyInset = d(if (settingsKey) 5f else 2f)
        val rect = RectF(l + keyInset, t + d(if (settingsKey) 5f else 3f), r - keyInset, b - d(if (settingsKey) 5f else 3f))
        if (key) {
            val radius = d(if (settingsKey) 16f else 9f)
            paint.color = palette.shadow
            c.drawRoundRect(RectF(rect).apply { offset(0f, d(0.8f) * (1f - 0.6f * pressed)) }, radius, radius, paint)
            // Pressing blends the face up to 30% toward the highlight colour, or toward onAccent
            // for enter.
            paint.color = blend(fill, if (name == "enter") palette.onAccent else palette.highlight, 0.30f * pressed)
            c.drawRoundRect(rect, radius, radius, paint)
        } else if (pressed > 0f || primaryCandidate || aiCandidate || name == "paste_suggestion" || name == "draft") {
            // The first candidate, the AI candidate, the paste suggestion and the draft sit at a
            // 55% tint without being pressed.
            paint.color = blend(bg, palette.highlight, if (pressed > 0f) pressed else 0.55f)
            c.drawRoundRect(RectF(l + d(3f), t + d(7f), r - d(3f), b - d(7f)), d(10f), d(10f), paint)
        }
        val ink = when {
            name == "enter" -> palette.onAccent
            primaryCandidate || aiCandidate -> green
            else -> ink
        }
        // Menu and edit panel keys draw an icon tile on the left and the label beside it instead
        // of a centred glyph.
        if (settingsKey) {
            val iconX = bounds.left + d(29f)
            val textX = bounds.left + d(56f)
            paint.color = palette.highlight
            c.drawRoundRect(RectF(iconX - d(18f), bounds.centerY() - d(18f), iconX + d(18f), bounds.centerY() + d(18f)), d(12f), d(12f), paint)
            UiStyle.icon(c, name, iconX, bounds.centerY(), d(22f), green)
            text(c, label, textX, bounds.centerY() + d(5f), 14f, ink)
        } else if (name == "letter" && learningHintVisible) {
            val spec = learningHints?.keys?.get(label)
            text(c, label, bounds.centerX(), bounds.top + d(29f), 20f, ink, true)
            if (spec != null) {
                val consonants = spec.initials.joinToString("/")
                text(c, fitLabel(consonants, bounds.width() - d(8f), 8.5f), bounds.centerX(), bounds.top + d(12f), 8.5f, green, true)
                spec.finals.take(2).forEachIndexed { index, value ->
                    val extra = if (index == 1 && spec.finals.size > 2) "+" else ""
                    text(c, fitLabel(value + extra, bounds.width() - d(8f), 9f), bounds.centerX(), bounds.top + d(41f + index * 10f), 9f, palette.muted, true)
                }
                if (spec.exceptions.isNotEmpty()) {
                    text(c, "·", bounds.right - d(7f), bounds.top + d(13f), 10f, green, true)
                }
            }
        } else if ((name == "letter" || name == "delete") && motion.pullId == target.virtualId && motion.pull > 0f) {
            // Pulled letters and delete swap their glyph for the pull animation while motion
            // reports a pull on this key.
            drawPulledKey(c, bounds, rect, name, label, hint, motion.pull)
        } else {
            var visual = label
            // Enter uses an icon only when it shows the plain arrow; a custom enter label is
            // always drawn as text.
            val draw = name != "enter" || visual == "↵"
            val centerY = bounds.centerY() + d(if (hasHint) 4f else 0f)
            // UiStyle.icon returns whether it drew an icon for the name; when it draws nothing,
            // the label is drawn as text.
            if (!(draw && UiStyle.icon(c, name, bounds.centerX(), centerY, d(if (key) 23f else 20f), ink))) {
                val base = when {
                    name == "emoji_commit" -> 27f
                    name == "symbol_commit" -> {
                        val available = bounds.width() - d(8f)
                        paint.typeface = regularFont
                        paint.textSize = d(22f)
                        // Shrinks wide symbols to fit the cell: a glyph measuring 40 px at 22 dp
                        // in 20 px of space gets 22 × 20 / 40 = 11 dp.
                        minOf(22f, 22f * available / paint.measureText(visual).coerceAtLeast(1f))
                    }
                    name == "candidate" -> if (expanded) 18f else 19f
                    name == "letter" || (name == "literal" && keyLayout == KeyLayout.NUMBERS) -> 23f
                    name in setOf("emoji_category", "symbol_category") -> 12f
                    name == "literal" -> 21f
                    name == "mode" && visual == "中" -> 20f
                    else -> 14f
                }
                if (name !in setOf("emoji_commit", "symbol_commit")) {
                    // During an uppercase swipe that is still selected, the pressed letter
                    // previews in upper case.
                    val letterText = if (name == "letter" && origin?.virtualId == target.virtualId && gesture.mode == "uppercase" && gesture.selected) visual.uppercase() else visual
                    visual = fitLabel(letterText, bounds.width() - d(10f), base)
                }
                paint.textSize = d(base)
                paint.typeface = regularFont
                // Centres the text vertically by shifting the baseline by half of ascent plus
                // descent from the centre line.
                val baseline = centerY - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
                text(c, visual, bounds.centerX(), baseline, base, if (name in setOf("emoji_category", "symbol_category")) { if (data == activeCategory) green else palette.muted } else ink, true)
            }
            // The corner hint is the undo icon for delete, otherwise the hint text right-aligned
            // at 9 dp.
            if (hintedIcon != null) {
                UiStyle.icon(c, hintedIcon, r - d(10.5f), t + d(9.5f), d(9f), palette.muted)
            } else if (hint.isNotEmpty()) {
                paint.textAlign = Paint.Align.RIGHT
                paint.color = if (name == "enter") palette.onAccent else palette.muted
                paint.typeface = regularFont
                paint.textSize = d(9f)
                c.drawText(fitLabel(hint, bounds.width() - d(8f), 9f), r - d(6f), t + d(13f), paint)
            }
        }
        c.restore()
    }

    /**
     * Animates a letter or delete key being pulled down. Progress from 0 to 1 fades the main glyph
     * and slides it 16 dp down, while the corner hint grows and moves toward the key centre.
     */
    private fun drawPulledKey(c: Canvas, bounds: RectF, rect: RectF, name: String, letter: String, hint: String, progress: Float) {
        c.save()
        c.clipRect(rect)
        paint.typeface = regularFont
        paint.textSize = d(23f)
        val letterBaseline = bounds.centerY() + d(4f) - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        // Alpha falls with the square of the remaining progress: at 0.5 it is 255 × 0.25, which
        // truncates to 63.
        val letterAlpha = (255 * (1f - progress).pow(2)).toInt()
        val letterColor = Color.argb(letterAlpha, Color.red(ink), Color.green(ink), Color.blue(ink))
        if (name == "delete") {
            UiStyle.icon(c, name, bounds.centerX(), bounds.centerY() + d(4f + 16f * progress), d(23f), letterColor)
        } else {
            text(c, letter, bounds.centerX(), letterBaseline + d(16f) * progress, 23f, letterColor, true)
        }
        if (name == "delete") {
            // The undo icon travels linearly from its corner position to just below the key
            // centre.
            val indicatorX = bounds.right - d(10.5f) + (bounds.centerX() - bounds.right + d(10.5f)) * progress
            val indicatorY = bounds.top + d(9.5f) + (bounds.centerY() + d(4f) - bounds.top - d(9.5f)) * progress
            val action = blend(palette.muted, green, progress)
            UiStyle.icon(c, "undo", indicatorX, indicatorY, d(9f + 15f * progress), action)
            c.restore()
            return
        }
        paint.textSize = d(24f)
        // Largest size, up to 24 dp, at which the hint fits the key width minus 4 dp; a hint twice
        // that wide at 24 dp gets 12 dp.
        val indicatorSize = minOf(24f, 24f * (rect.width() - d(4f)) / paint.measureText(hint).coerceAtLeast(1f))
        // The hint grows from its 9 dp corner size to that size as progress rises.
        val currentSize = 9f + (indicatorSize - 9f) * progress
        paint.textSize = d(currentSize)
        val width = paint.measureText(hint)
        val indicatorRight = bounds.right - d(6f)
        val startX = indicatorRight - width / 2f
        val startY = bounds.top + d(13f)
        val indicatorX = startX + (bounds.centerX() - startX) * progress
        val indicatorY = startY + (letterBaseline - startY) * progress
        val indicatorColor = blend(palette.muted, green, progress)
        text(c, hint, indicatorX, indicatorY, currentSize, indicatorColor, true)
        c.restore()
    }

    /**
     * Linear RGB interpolation with the amount clamped to 0..1. Color.rgb drops any alpha, so the
     * result is always opaque.
     */
    private fun blend(start: Int, end: Int, amount: Float): Int {
        val value = amount.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(start) + (Color.red(end) - Color.red(start)) * value).toInt(),
            (Color.green(start) + (Color.green(end) - Color.green(start)) * value).toInt(),
            (Color.blue(start) + (Color.blue(end) - Color.blue(start)) * value).toInt(),
        )
    }

    /**
     * Notifies onContentTopChanged when the blank top band appears or disappears, then clips that
     * band out before drawing.
     */
    override fun onDraw(c: Canvas) {
        val contentTop = contentTop
        if (drawnContentTop != contentTop) {
            drawnContentTop = contentTop
            onContentTopChanged?.invoke()
        }
        val save = c.save()
        c.clipRect(0f, contentTop.toFloat(), width.toFloat(), height.toFloat())
        c.drawColor(bg)
        drawContents(c)
        c.restoreToCount(save)
    }

    /**
     * Returns the save count that the caller must restore.
     */
    private fun beginContentMotion(
        c: Canvas,
        top: Float,
        bottom: Float = height.toFloat(),
    ): Int {
        val save = c.save()
        // Content is clipped to [top, bottom] while it fades and slides in.
        c.clipRect(0f, top, width.toFloat(), bottom)
        if (motion.entrance < 1f) {
            // During a page entrance the content fades from 76% opacity and slides up from 5 dp
            // below; entrance 0.5 gives alpha 224 and a 2.5 dp offset.
            val alpha = (255 * (0.76f + motion.entrance * 0.24f)).toInt()
            c.saveLayerAlpha(0f, top, width.toFloat(), bottom, alpha)
            c.translate(0f, d(5f) * (1f - motion.entrance))
        }
        return save
    }

    /**
     * Places the AI button at the right end of the toolbar and returns its left edge, which
     * becomes the right limit of the suggestion box. Targets are added only while editing is
     * possible, but the face is still drawn while it fades out.
     */
    private fun drawAiRegion(c: Canvas, right: Float, height: Float, top: Float): Float {
        if (!reserveAiSlot) { drawnAiWidth = 0f; drawnRecentAiCommand = null; return right }
        // While a gesture is in progress, the command captured at touch-down is kept.
        val recent = (if (origin == null) recentAiCommand else recentAiAtDown)
        paint.typeface = regularFont
        paint.textSize = d(13f)
        // Width kept for the suggestion box: 56 dp normally, 100 dp with a draft and 74 dp with a
        // paste suggestion.
        val restoredWidth = if (draftToken == null && pasteToken == null) 56f else if (draftToken != null) 100f else 74f
        // The recent-command part is capped at 88 dp and at whatever space remains after the
        // tools, the 100 dp AI face and the suggestion box; below 40 dp it is dropped. On a 400 dp
        // view with 80 dp of tools and no draft, the cap is min(88, 164) = 88 dp.
        val maxAssistWidth = minOf(d(88f), right - d(toolsWidth + 100f + restoredWidth))
        val assistWidth = if (recent == null || maxAssistWidth < d(40f)) 0f else {
            val minAssistWidth = minOf(d(44f), maxAssistWidth)
            (paint.measureText(recent.name) + d(24f)).coerceIn(minAssistWidth, maxAssistWidth)
        }
        val targetWidth = d(100f) + assistWidth
        // During a gesture the width from touch-down is reused, so a release frame cannot shift
        // the layout.
        val width = if (origin == null || aiWidthAtDown <= 0f) targetWidth else {
            // Geometry belongs to the whole gesture, not just its release frame.
            aiWidthAtDown
        }
        drawnAiWidth = width
        // A recent command counts as drawn only if its part actually got width, so touch-down
        // captures exactly what was on screen.
        drawnRecentAiCommand = recent?.takeIf { width > d(100f) }
        val left = right - width
        val separator = left + d(100f)
        val button = RectF(left, top, right, top + height)
        val scope = aiScopeLabel(displayedAiScope)
        val mainTarget = identify(Target("ai_edit", "AI 修改", RectF(left, top, separator, top + height), hint = aiEntry.reason.ifEmpty { scope }))
        val recentTarget = recent?.takeIf { width > d(100f) }?.let {
            identify(Target("ai_recent", it.name, RectF(separator, top, right, top + height), it.id, "最近使用 · $scope"))
        }
        if (aiEntry.canEdit) { targets.add(mainTarget); if (recentTarget != null) targets.add(recentTarget) }
        // An invisible region still returns its reserved left edge, so the layout does not jump
        // while it fades in.
        if (motion.aiOpacity <= 0f) return left
        val save = c.saveLayerAlpha(button, (255f * motion.aiOpacity).toInt())
        val active = aiEntry.canEdit
        val groove = RectF(left + d(4f), button.centerY() - d(14f), right - d(4f), button.centerY() + d(14f))
        paint.color = faceColor(active); c.drawRoundRect(groove, d(14f), d(14f), paint)
        // The press tint is clipped to each part's own rect, so only the pressed half of the
        // groove changes colour.
        listOfNotNull(mainTarget, recentTarget).forEach { part ->
            val pressed = if (origin?.virtualId == part.virtualId) motion.pressAmount(part.virtualId)
            else if (motion.releasedId == part.virtualId) motion.release else 0f
            if (pressed > 0f) {
                val clip = c.save(); c.clipRect(part.rect)
                paint.color = blend(faceColor(active), palette.accent, pressed * 0.10f)
                c.drawRoundRect(groove, d(14f), d(14f), paint)
                c.restoreToCount(clip)
            }
        }
        val accent = if (active) green else palette.muted
        UiStyle.icon(c, "ai_edit", left + d(19f), button.centerY(), d(15f), accent)
        text(c, "AI", left + d(32f), button.centerY() + d(4.5f), 14f, accent)
        val scopeAccent = if (displayedAiScope in setOf("selection", "full")) green else palette.muted
        // The scope label belongs to the main target, not a separate key.
        val scopeAlpha = 0.6f + motion.targetReveal * 0.4f
        val scopeColor = blend(faceColor(active), scopeAccent, scopeAlpha)
        val scopeSize = 11f
        val scopeDrop = (1f - motion.targetReveal) * 2f
        text(c, scope, left + d(58f), button.centerY() + d(4f + scopeDrop), scopeSize, scopeColor)
        recentTarget?.let {
            // Hairline divider between the AI face and the recent command.
            paint.color = blend(faceColor(active), accent, 0.22f)
            c.drawRect(separator, button.centerY() - d(6f), separator + d(0.75f), button.centerY() + d(6f), paint)
            val label = fitLabel(it.label, it.rect.width() - d(18f), 13f)
            paint.typeface = regularFont; paint.textSize = d(13f)
            text(c, label, it.rect.centerX() - paint.measureText(label) / 2f, button.centerY() + d(4.5f), 13f, blend(faceColor(active), accent, 0.6f + motion.targetReveal * 0.4f))
        }
        c.restoreToCount(save)
        return left
    }

    /**
     * Both states blend the background toward the highlight, less strongly when AI editing is
     * unavailable.
     */
    private fun faceColor(active: Boolean) = blend(bg, palette.highlight, if (active) 0.52f else 0.20f)

    /**
     * Toolbar actions show a circular face only while pressed or releasing, and their icon is
     * always muted.
     */
    private fun toolbarAction(c: Canvas, name: String, label: String, rect: RectF, icon: String = name, iconSize: Float = 19f) {
        val target = identify(Target(name, label, rect))
        targets.add(target)
        val pressed = if (origin?.virtualId == target.virtualId) motion.pressAmount(target.virtualId)
        else if (motion.releasedId == target.virtualId) motion.release else 0f
        if (pressed > 0f) {
            val faceRadius = d(16f)
            paint.color = blend(bg, palette.highlight, pressed)
            c.drawCircle(rect.centerX(), rect.centerY(), faceRadius, paint)
        }
        UiStyle.icon(c, icon, rect.centerX(), rect.centerY(), d(iconSize), palette.muted)
    }

    /**
     * Rebuilds the targets for the frame. The segmentation menu, expanded candidates and panels
     * each replace the whole keyboard. The plain layout draws the toolbar, composition or
     * suggestion box, candidate strip and keys in that order, so keys are added last and win hit
     * tests over earlier targets.
     */
    private fun drawContents(c: Canvas) {
        targets.clear()
        if (segmentationMenu) { drawSegmentationMenu(c); finishDraw(); return }
        if (expanded || panel.isNotEmpty()) {
            if (expanded) drawCandidatePanel(c)
            else if (characterPanel) drawCharacterPanel(c) else drawFullMenu(c)
            finishDraw(); return
        }
        // The strip viewport is set again only when there is raw input, so without raw input no
        // down counts as a strip touch.
        scrollViewport.setEmpty()
        val w = width.toFloat()
        val raw = snapshot.optString("raw")
        val hasComposition = hasComposition(snapshot)
        // Without composition the toolbar starts below the blank 34 dp band; with composition it
        // is a 32 dp line at the top.
        val toolButtonTop = if (!hasComposition) d(34f) else 0f
        val toolbarHeight = if (!hasComposition) d(48f) else d(32f)
        val actionWidth = if (!hasComposition) drawAiRegion(c, w, toolbarHeight, toolButtonTop) else w
        val compositionWidth = actionWidth - d(4f)
        val units = snapshot.optJSONArray("units")
        // Accessibility text of the composition area: raw letters with tone marks and a bar before
        // the cursor's letter when nothing is selected, or the selected text or status when there
        // is no raw input.
        val composition = if (raw.isEmpty()) snapshot.optString("selected_text").ifEmpty { status }
        else buildString {
            val cursor = cursorPreview ?: snapshot.optInt("cursor", raw.length)
            for (i in raw.indices) {
                if (i == cursor && cursor < raw.length && snapshot.optJSONObject("selection") == null) append('│')
                append(raw[i])
                val tone = units?.optJSONObject(i)?.optInt("tone", 0) ?: 0
                if (tone > 0) append(arrayOf("", "¹", "²", "³", "⁴", "⁵")[tone])
            }
        }
        val reason = snapshot.optString("reason").takeIf { snapshot.optBoolean("has_tones") && !snapshot.isNull("reason") && it.isNotEmpty() }
        if (hasComposition) drawComposition(c, RectF(d(toolsWidth), 0f, compositionWidth, d(32f)))
        if (!hasComposition) {
            // The suggestion box spans from the tools to the AI region, down to the key area's
            // top.
            val box = RectF(d(toolsWidth + 4f), toolButtonTop, actionWidth - d(6f), d(82f))
            // Only one suggestion shows, in priority order: restoring the AI original, the draft,
            // the paste suggestion, predictions, then the status text.
            if (aiRestoreAvailable) {
                add(c, "ai_restore", "恢复原文", box.left, box.top, box.right, box.bottom)
            } else if (draftToken != null && box.width() >= d(64f)) {
                // The draft group is at most 96 dp wide: restore on the left and a 28 dp dismiss
                // button on its right.
                val close = d(28f)
                val groupRight = minOf(box.right, box.left + d(96f))
                val restore = identify(Target("draft", "恢复草稿", RectF(box.left, box.top, groupRight - close, box.bottom), draftToken))
                val dismiss = identify(Target("dismiss_draft", "丢弃草稿", RectF(groupRight - close, box.top, groupRight, box.bottom), draftToken))
                targets.add(restore); targets.add(dismiss)
                listOf(restore, dismiss).forEach { part ->
                    val pressed = if (origin?.virtualId == part.virtualId) motion.pressAmount(part.virtualId)
                    else if (motion.releasedId == part.virtualId) motion.release else 0f
                    if (pressed > 0f) {
                        paint.color = blend(bg, palette.highlight, pressed)
                        val face = RectF(part.rect)
                        face.inset(0f, d(9f))
                        c.drawRoundRect(face, d(6f), d(6f), paint)
                    }
                }
                // The restore label is shortened when its part is under 60 dp.
                val restoreLabel = if (restore.rect.width() >= d(60f)) "恢复草稿" else "恢复"
                text(c, restoreLabel, restore.rect.left + d(4f), box.centerY() + d(4.5f), 13f, green)
                UiStyle.icon(c, "dismiss_paste", dismiss.rect.centerX(), box.centerY(), d(15f), palette.muted)
            } else if (pasteToken != null && box.width() >= d(64f)) {
                // At 92 dp or more the paste suggestion shows its text beside the icon; below that
                // the icon is centred.
                val wide = box.width() >= d(92f)
                val paste = identify(Target("paste_suggestion", "粘贴刚复制的内容", RectF(box.left, box.top, box.right - d(28f), box.bottom), pasteToken))
                targets.add(paste)
                UiStyle.icon(c, "paste", if (wide) box.left + d(12f) else paste.rect.centerX(), box.centerY(), d(18f), green)
                if (wide) text(c, "粘贴", box.left + d(28f), box.centerY() + d(4.5f), 13f, green)
                val close = identify(Target("dismiss_paste", "×", RectF(box.right - d(28f), box.top, box.right, box.bottom), pasteToken))
                targets.add(close)
                UiStyle.icon(c, "dismiss_paste", close.rect.centerX(), box.centerY(), d(15f), palette.muted)
            } else if (!predictions?.items.isNullOrEmpty()) {
                // Predicted words follow each other from the left while they fit; the data is the
                // word's index in the offer.
                var left = box.left
                predictions?.items?.forEachIndexed { index, item ->
                    val right = left + measureLabel(item, 17f) + d(24f)
                    // A prediction that does not fit is skipped, and left still advances, so no
                    // later prediction is drawn either.
                    if (right <= box.right) add(c, "prediction", item, left, box.top, right, box.bottom, index.toString())
                    left = right
                }
            } else {
                text(c, fitLabel(status, box.width(), 12f), box.left, box.centerY() + d(4f), 12f, palette.muted)
            }
        }
        val compose = RectF(d(toolsWidth), toolButtonTop, compositionWidth, toolButtonTop + toolbarHeight)
        // The composition area is added before the toolbar actions so they win overlapping hits;
        // targetAt also uses composition only as a fallback.
        targets.add(identify(Target("composition", composition, compose)))
        toolbarAction(c, "hide", "收起键盘", RectF(0f, toolButtonTop, d(40f), toolButtonTop + toolbarHeight))
        if (!hasComposition) {
            toolbarAction(c, "menu", "菜单", RectF(d(40f), toolButtonTop, d(80f), toolButtonTop + toolbarHeight))
            // Menu and phrases appear only without composition, matching toolsWidth.
            if (libraryEntryVisible) toolbarAction(c, "phrases", "短语库", RectF(d(80f), toolButtonTop, d(120f), toolButtonTop + toolbarHeight), "phrases")
        }
        if (selectionExtra > 0f) drawSegmentationControls(c, d(32f))
        if (raw.isNotEmpty()) {
            // The strip spans from the composition line to the key area, leaving 40 dp at the
            // right for the expand key.
            scrollViewport.set(0f, d(32f + selectionExtra), w - d(40f), d(keyTop))
            drawCandidates(c, false)
            add(c, "expand", "更多", w - d(40f), d(32f + selectionExtra), w, d(keyTop))
        }
        // Only the keys fade and slide during a page entrance; the toolbar and strip above are
        // drawn unchanged.
        val keyboardMotion = beginContentMotion(c, d(keyTop))
        when (keyLayout) {
            KeyLayout.LETTERS -> { drawLetters(c, w); drawBottom(c, w) }
            KeyLayout.NUMBERS -> drawNumbers(c, w)
        }
        c.restoreToCount(keyboardMotion)
        finishDraw()
    }

    /**
     * Runs after every content branch: rebuilds key touch areas, prunes ids, announces layout
     * changes and records commit latency.
     */
    private fun finishDraw() {
        rebuildKeyTouchBounds()
        // Forget virtual ids whose targets were not drawn this frame.
        val live = targets.map { it.virtualId }.toSet()
        virtualIds.values.removeIf { it !in live }
        // The signature includes touch bounds, so a pure geometry change also triggers an
        // announcement.
        val signature = "${learningHintVisible}:" + targets.joinToString("|") {
            "${it.virtualId}:${it.name}:${it.label}:${it.data}:${it.hint}:${touchBounds(it)}"
        }
        if (signature != accessibilitySignature) {
            accessibilitySignature = signature
            // The event is sent from the message queue after the frame, and only while
            // accessibility is on and the view is attached.
            post {
                val manager = context.getSystemService(AccessibilityManager::class.java)
                if (manager?.isEnabled != true || !isAttachedToWindow) return@post
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).also {
                    it.contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
                    it.setSource(this); sendAccessibilityEventUnchecked(it)
                }
            }
        }
        // The elapsed time is converted from nanoseconds to milliseconds before recording.
        if (candidateStartedNanos > 0L) { InteractionMetrics.record((SystemClock.elapsedRealtimeNanos() - candidateStartedNanos) / 1_000_000.0); candidateStartedNanos = 0L }
    }

    /**
     * `also` runs before measureText reads the paint, so size and typeface are already applied
     * when measuring.
     */
    private fun measureLabel(value: String, size: Float) = paint.measureText(value.also { paint.typeface = regularFont; paint.textSize = d(size) })

    /**
     * Ellipsizes at the end on a copy of the paint, so the shared paint's settings stay as they
     * were; negative widths become 0.
     */
    private fun fitLabel(value: String, maxWidth: Float, size: Float) = TextUtils.ellipsize(value, TextPaint(paint).apply { textSize = d(size); typeface = regularFont }, maxWidth.coerceAtLeast(0f), TextUtils.TruncateAt.END).toString()

    /**
     * Width fractions: mode 0–14%, emoji 14–28%, symbols 13% after that, learn another 12% when
     * available, space up to 82% and enter the rest. Without emoji but with learn, symbols take
     * 14–27%, learn 27–39% and space 39–82%.
     */
    private fun drawBottom(c: Canvas, w: Float) {
        val top = d(selectionExtra + BOTTOM_TOP)
        val bottom = d(selectionExtra + 322f)
        add(c, "mode", modeLabel(), 0f, top, w * 0.14f, bottom, hint = modeHint(), key = true)
        val emojiStart = 0.14f
        if (emojiEnabled) {
            add(c, "emoji", "☺", w * emojiStart, top, w * 0.28f, bottom, key = true)
        }
        val symbolsStart = if (emojiEnabled) 0.28f else emojiStart
        add(c, "symbols", "符号", w * symbolsStart, top, w * if (emojiEnabled) 0.41f else 0.27f, bottom, key = true)
        val afterSymbols = if (emojiEnabled) 0.41f else 0.27f
        // learningEnd equals afterSymbols when learning is unavailable, so space simply starts
        // right after symbols.
        val learningEnd = afterSymbols + if (learningAvailable) 0.12f else 0f
        if (learningAvailable) add(c, "learn", "学习", w * afterSymbols, top, w * learningEnd, bottom, key = true)
        add(c, "space", "空格", w * learningEnd, top, w * 0.82f, bottom, key = true)
        add(c, "enter", effectiveEnterLabel, w * 0.82f, top, w, bottom, key = true)
    }

    /**
     * The numbers layout labels its mode key 123; letters show the current language.
     */
    private fun modeLabel(): String = when (keyLayout) { KeyLayout.NUMBERS -> "123"; KeyLayout.LETTERS -> if (english) "EN" else "中" }
    /**
     * Only the numbers layout shows a corner hint on the mode key, naming the current language.
     */
    private fun modeHint(): String {
        if (keyLayout == KeyLayout.LETTERS) return ""
        return if (english) "EN↩" else "中↩"
    }

    /**
     * Three QWERTY rows on a grid of ten units. The second row is indented by half a unit and the
     * third by one unit, so z starts at x = unit. Rows are 57 dp apart and 55 dp tall, and delete
     * fills the rest of the third row from unit 8 to the right edge.
     */
    private fun drawLetters(c: Canvas, w: Float) {
        val unit = w / 10f
        val rows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        rows.forEachIndexed { row, letters ->
            val left = when (row) { 0 -> 0f; 1 -> unit * 0.5f; else -> unit }
            // Each letter's data is the letter itself, and its hint is either a saved shortcut's
            // label or hint, or the key's own alternate.
            letters.forEachIndexed { i, letter ->
                val top = d(selectionExtra + 86f + row * 57f)
                add(
                    c,
                    "letter",
                    letter.toString(),
                    left + i * unit,
                    top,
                    left + (i + 1) * unit,
                    top + d(55f),
                    letter.toString(),
                    // A saved binding shows its own hint glyph; a character alternate shows what it types.
                    shortcuts[ShortcutAction.slot(letter.toString(), english = english, down = true)]?.let { saved ->
                        saved.firstOrNull()?.let { if (it.binding.kind in setOf("alternate", "symbol")) it.label else it.binding.hint }.orEmpty()
                    } ?: KeyAlternates.forKey(letter, english),
                    true
                )
            }
        }
        // Delete is the only non-letter key drawn on the letter rows.
        add(c, "delete", "⌫", unit * 8f, d(selectionExtra + 200f), w, d(selectionExtra + 255f), key = true)
    }

    /**
     * A four-by-four grid. The first cell of the last row is the mode key, the last column holds
     * delete, symbols, space and enter, and only literal cells carry data. Rows are 61.75 dp, so
     * four rows span 247 dp from keyTop.
     */
    private fun drawNumbers(c: Canvas, w: Float) {
        val rows = listOf(
            listOf("1", "2", "3", "⌫"),
            listOf("4", "5", "6", "符号"),
            listOf("7", "8", "9", "空格"),
            listOf(modeLabel(), "0", ".", effectiveEnterLabel)
        )
        val rowHeight = 61.75f
        rows.forEachIndexed { row, labels ->
            labels.forEachIndexed { column, label ->
                val name = when {
                    // Special keys are chosen by grid position; their labels in the rows above are
                    // only what gets drawn.
                    row == 3 && column == 0 -> "mode"
                    row == 0 && column == 3 -> "delete"
                    row == 1 && column == 3 -> "symbols"
                    row == 2 && column == 3 -> "space"
                    row == 3 && column == 3 -> "enter"
                    else -> "literal"
                }
                add(
                    c,
                    name,
                    label,
                    column * w / 4f,
                    d(keyTop + row * rowHeight),
                    (column + 1) * w / 4f,
                    d(keyTop + (row + 1) * rowHeight),
                    if (name == "literal") label else null,
                    if (name == "mode") modeHint() else "",
                    true
                )
            }
        }
    }

    /**
     * Two grouped cards under a header: editing tools (four icons on top, four half-width rows
     * below) and keyboard tools (settings and switching). The header is a target so accessibility
     * can read it as a heading.
     */
    private fun drawFullMenu(c: Canvas) {
        val w = width.toFloat()
        val inset = UiStyle.dp(context, 16).toFloat()
        val backWidth = inset + UiStyle.dp(context, 44)
        val headerHeight = UiStyle.dp(context, 52).toFloat()
        toolbarAction(c, "return_keys", "返回键盘", RectF(inset, 0f, backWidth, headerHeight), "back", 20f)
        PanelLayout.drawHeading(context, c, paint, "菜单")
        targets.add(
            identify(
                Target(
                    "panel_title",
                    "菜单",
                    RectF(backWidth, 0f, w - inset, headerHeight)
                )
            )
        )
        val reveal = beginContentMotion(c, headerHeight)

        text(c, "文字编辑", d(20f), d(69f), 11f, palette.muted)
        val editing = RectF(d(12f), d(80f), w - d(12f), d(238f))
        paint.color = palette.surface
        c.drawRoundRect(editing, d(18f), d(18f), paint)
        val editingTools = listOf(
            "paste" to "粘贴",
            "copy_selection" to "复制",
            "cut_selection" to "剪切",
            "select_all" to "全选"
        )
        // The four editing tools share the card width equally in the 70 dp band above the divider.
        val toolColumnWidth = editing.width() / 4f
        editingTools.forEachIndexed { index, (name, label) ->
            drawTool(
                c,
                name,
                label,
                RectF(editing.left + index * toolColumnWidth, editing.top, editing.left + (index + 1) * toolColumnWidth, d(150f)),
                vertical = true
            )
        }
        paint.color = palette.line
        c.drawRect(editing.left + d(16f), d(150f), editing.right - d(16f), d(150.5f), paint)
        val secondaryTools = listOf(
            "undo" to "撤销",
            "redo" to "重做",
            "cursor_left" to "光标左移",
            "cursor_right" to "光标右移"
        )
        secondaryTools.forEachIndexed { index, (name, label) ->
            val left = editing.left + (index % 2) * editing.width() / 2f
            val top = d(150f + (index / 2) * 44f)
            // Indexes 0 and 1 fill the first 44 dp row and 2 and 3 the second, each taking half
            // the card width.
            drawTool(c, name, label, RectF(left, top, left + editing.width() / 2f, top + d(44f)), vertical = false)
        }

        text(c, "键盘", d(20f), d(260f), 11f, palette.muted)
        val keyboard = RectF(d(12f), d(270f), w - d(12f), height - d(8f))
        paint.color = palette.surface
        c.drawRoundRect(keyboard, d(16f), d(16f), paint)
        paint.color = palette.line
        c.drawRect(w / 2f, keyboard.top + d(14f), w / 2f + d(0.5f), keyboard.bottom - d(14f), paint)
        val keyboardTools = listOf(
            "settings" to "设置",
            "switch" to "切换输入法"
        )
        keyboardTools.forEachIndexed { index, (name, label) ->
            drawTool(
                c,
                name,
                label,
                RectF(keyboard.left + index * keyboard.width() / 2f, keyboard.top, keyboard.left + (index + 1) * keyboard.width() / 2f, keyboard.bottom),
                vertical = false
            )
        }
        // A small accent dot beside the settings tool marks an available update.
        if (updateAvailable) {
            paint.color = palette.accent
            c.drawCircle(keyboard.left + keyboard.width() / 2f - d(16f), keyboard.centerY(), d(3f), paint)
        }
        c.restoreToCount(reveal)
    }

    /**
     * Every tool becomes a target, even disabled ones, so accessibility can report them as
     * disabled. A disabled tool draws in a faded colour and shows no press face.
     */
    private fun drawTool(c: Canvas, name: String, label: String, box: RectF, vertical: Boolean) {
        val target = identify(
            Target(
                name,
                label,
                box,
                hint = when {
                    name in disabledTools -> "当前不可用"
                    name == "settings" && updateAvailable -> "有新版本可用"
                    else -> ""
                }
            )
        )
        targets.add(target)
        // enabled() also applies the disabledTools list, because this panel is menu or edit.
        val enabled = enabled(target)
        val pressed = origin?.virtualId == target.virtualId
        val amount = when {
            pressed -> motion.pressAmount(target.virtualId)
            motion.releasedId == target.virtualId -> motion.release
            else -> 0f
        }
        if (enabled && amount > 0f) {
            paint.color = blend(palette.surface, palette.highlight, amount)
            val highlight = RectF(box).apply { inset(d(3f), d(3f)) }
            c.drawRoundRect(highlight, d(12f), d(12f), paint)
        }
        val color = if (enabled) ink else blend(palette.surface, palette.muted, 0.42f)
        if (vertical) {
            UiStyle.icon(c, name, box.centerX(), box.top + d(25f), d(21f), color)
            text(c, label, box.centerX(), box.top + d(55f), 13f, color, true)
        } else {
            val width = measureLabel(label, 13f)
            val start = box.centerX() - (d(28f) + width) / 2f
            UiStyle.icon(c, name, start + d(9.5f), box.centerY(), d(19f), color)
            text(c, label, start + d(28f), box.centerY() + d(4.5f), 13f, color)
        }
    }

    /**
     * Opens on the recent tab when there are recents, otherwise on the first emoji category id.
     */
    fun openEmoji(recents: List<String>) {
        if (!emojiEnabled) return
        recentEmoji = recents
        emojiCategory = if (recents.isEmpty()) "smileys" else "recent"
        resetScroll()
    }

    /**
     * Without recents, the English or Chinese symbol tab is chosen from the current language.
     */
    fun openSymbols(recents: List<String>) {
        recentSymbols = recents
        symbolCategory = when {
            recents.isNotEmpty() -> "recent"
            english -> "english"
            else -> "chinese"
        }
        resetScroll()
    }

    /**
     * Accepts only known category ids of the open panel, or "recent". A real change records the
     * old tab for the highlight slide and starts a page transition.
     */
    fun selectCharacterCategory(id: String) {
        if (!characterPanel) return
        val valid = if (panel == "symbols") SymbolCatalog.categories.any { it.id == id } else emojiCatalog.categories.any { it.id == id }
        if (!characterPanel || id != "recent" && !valid) return
        cancelGesture()
        // Reselecting the active tab still resets scroll but starts no transition.
        if (activeCategory != id) {
            previousCategory = activeCategory
            motion.page()
        }
        if (panel == "symbols") symbolCategory = id else emojiCategory = id
        resetScroll()
        invalidate()
    }

    /**
     * Header with back, title and delete; a seven-column grid of 48 dp rows scrolling in a 217 dp
     * viewport; category tabs below, five per row, with a highlight sliding between tabs.
     */
    private fun drawCharacterPanel(c: Canvas) {
        val w = width.toFloat()
        val symbols = panel == "symbols"
        val symbolCategory = SymbolCatalog.categories.firstOrNull { it.id == this.symbolCategory }
        val emojiCategory = if (symbols) null else emojiCatalog.categories.firstOrNull { it.id == this.emojiCategory }
        val selectedTitle = if (symbols) symbolCategory?.title else emojiCategory?.title
        // The recent tab is always first, so the catalog categories start at index 1.
        val categories = listOf("recent" to "最近") + if (symbols) {
            SymbolCatalog.categories.map { it.id to it.title }
        } else {
            emojiCatalog.categories.map { it.id to it.title }
        }
        // An unknown category falls back to an empty grid instead of failing.
        val instances = if (symbols) {
            if (this.symbolCategory == "recent") recentSymbols else symbolCategory?.entries.orEmpty()
        } else if (this.emojiCategory == "recent") {
            recentEmoji
        } else {
            emojiCategory?.entries.orEmpty()
        }
        add(c, "return_keys", "‹", 0f, 0f, d(48f), d(40f))
        text(
            c,
            selectedTitle ?: "最近使用",
            w / 2f,
            d(27f),
            16f,
            green,
            true
        )
        targets.add(
            identify(
                Target(
                    "panel_title",
                    selectedTitle ?: "最近使用",
                    RectF(d(48f), 0f, w - d(48f), d(40f))
                )
            )
        )
        add(c, "delete", "⌫", w - d(48f), 0f, w, d(40f))

        scrollViewport.set(0f, d(40f), w, d(257f))
        val reveal = beginContentMotion(c, scrollViewport.top, scrollViewport.bottom)
        // Each cell adds exactly one target, which drawScrollingGrid then clips to the viewport.
        drawScrollingGrid(c, instances.size, 7, 48f) { index, cellRect ->
            commitCharacter(c, symbols, instances, index, cellRect)
        }
        if (instances.isEmpty()) {
            if (symbols) text(c, "#", w / 2f, d(129f), 32f, palette.muted, center = true)
            else UiStyle.icon(c, "emoji", w / 2f, d(118f), d(36f), palette.muted)
            text(c, if (symbols) "还没有使用过的符号" else "还没有使用过的表情", w / 2f, d(159f), 15f, ink, center = true)
            targets.add(identify(Target("panel_empty", if (symbols) "还没有使用过的符号" else "还没有使用过的表情", RectF(d(12f), d(142f), w - d(12f), d(194f)))))
        }
        c.restoreToCount(reveal)

        paint.color = palette.surface
        c.drawRoundRect(RectF(d(5f), d(258f), w - d(5f), d(327f)), d(16f), d(16f), paint)
        // An unknown active category highlights the first tab.
        val activeIndex = categories.indexOfFirst { it.first == activeCategory }.coerceAtLeast(0)
        val activeRect = categoryRect(w, activeIndex)
        val previousIndex = categories.indexOfFirst { it.first == previousCategory }
        // Without a previous tab, the highlight starts where it ends and does not slide.
        val previousRect = if (previousIndex >= 0) categoryRect(w, previousIndex) else activeRect
        // Slide the highlight from the previously selected tab toward the active one.
        val progress = motion.entrance
        val highlightRect = RectF(
            previousRect.left + (activeRect.left - previousRect.left) * progress,
            previousRect.top + (activeRect.top - previousRect.top) * progress,
            previousRect.right + (activeRect.right - previousRect.right) * progress,
            previousRect.bottom + (activeRect.bottom - previousRect.bottom) * progress
        )
        highlightRect.inset(d(7f), d(5f))
        paint.color = palette.highlight
        c.drawRoundRect(highlightRect, d(12f), d(12f), paint)

        categories.forEachIndexed { index, (id, label) ->
            val rect = categoryRect(w, index)
            add(c, if (symbols) "symbol_category" else "emoji_category", label, rect.left, rect.top, rect.right, rect.bottom, id)
        }
    }

    // Adds the commit target for one cell of the character panel.
    private fun commitCharacter(c: Canvas, symbols: Boolean, entries: List<String>, index: Int, rect: RectF) {
        add(
            c, if (symbols) "symbol_commit" else "emoji_commit", entries[index],
            rect.left, rect.top, rect.right, rect.bottom, entries[index]
        )
    }

    // Cell i of the category grid of the character panel, five cells per row.
    private fun categoryRect(w: Float, i: Int): RectF =
        RectF(i % 5 * w / 5, d(i / 5 * 36 + 257f), (i % 5 + 1) * w / 5, d(i / 5 * 36 + 293f))

    /**
     * Draws the scrollable composition line and adds targets for it: converted units become
     * input_reopen, the rest input_segment, plus an input_end area after the last unit. The
     * highlighted range comes from the active delete range, else a drag-selection preview, else a
     * pressed candidate's range, else the snapshot's selection.
     */
    private fun drawComposition(c: Canvas, box: RectF) {
        // Width of the raw keys of a unit up to the given position, tone marks included.
        fun offsetAt(unit: CompositionLine.Unit, raw: String, at: Int): Float {
            val visible = buildString {
                for (index in unit.start until at.coerceIn(unit.start, unit.end)) {
                    append(raw[index])
                    val tone = snapshot.optJSONArray("units")?.optJSONObject(index)?.optInt("tone") ?: 0
                    if (tone in 1..5) append(arrayOf("", "¹", "²", "³", "⁴", "⁵")[tone])
                }
            }
            return paint.measureText(visible)
        }
        compositionViewport.set(box)
        paint.textSize = d(15f)
        paint.typeface = regularFont
        // The paint is set to 15 dp before arranging, so unit widths match the text drawn below.
        compositionLine.arrange(snapshot, paint)
        val raw = snapshot.optString("raw")
        val selection = snapshot.optJSONObject("selection")
        // No candidate preview while dragging, so the highlight does not follow a press that
        // became a scroll.
        val previewed = if (scrollDragging || gesture.dragged) {
            null
        } else {
            origin?.takeIf { it.name == "candidate" }?.let { _ -> candidateItems().firstOrNull { it.optString("id") == origin?.data } }
        }
        val activeDelete = deletePreview?.takeIf { origin?.name == "delete" && gesture.mode == "delete" && it.compositionStart >= 0 }
        // An invalid or out-of-range delete range draws no highlight, yet it still suppresses the
        // other highlights while deleting.
        val deletePresentation = activeDelete?.takeIf {
            it.available && it.compositionStart < it.compositionEnd && it.compositionEnd <= raw.length
        }
        // -1 for both ends means no unit overlaps, so nothing is highlighted.
        val segmentStart = if (activeDelete != null) deletePresentation?.compositionStart ?: -1
            else compositionSelectionPreview?.first
                ?: if (previewed != null) previewed.optInt("start") else selection?.optInt("start") ?: -1
        val segmentEnd = if (activeDelete != null) deletePresentation?.compositionEnd ?: -1
            else compositionSelectionPreview?.let { it.last + 1 }
                ?: if (previewed != null) previewed.optInt("end") else selection?.optInt("end") ?: -1
        val cursor = cursorPreview ?: snapshot.optInt("cursor", raw.length)
        // Largest allowed scroll; 0 when the whole line fits.
        val extent = (compositionLine.extent - box.width()).coerceAtLeast(0f)
        // Used by the expanded panel after a partial commit, so the boundary between converted and
        // remaining text is in view.
        fun boundaryReveal(unit: CompositionLine.Unit?) {
            val boundary = unit?.right ?: 0f
            compositionOffset = (boundary - box.width() * 0.6f).coerceAtLeast(0f)
            revealSelectedBoundary = false
            revealComposition = false
        }
        if (revealSelectedBoundary) boundaryReveal(compositionLine.units.lastOrNull { it.selectedIndex >= 0 })
        if (revealComposition) {
            // Scrolls as little as needed so the cursor's unit is visible with 8 dp to spare at
            // the right. A cursor c belongs to a unit when start < c ≤ end.
            val target = compositionLine.units.firstOrNull { cursor in it.start + 1..it.end }
            val right = target?.right ?: 0f
            if (right - compositionOffset > box.width() - d(8f)) compositionOffset = right - box.width() + d(8f)
            if (target != null && target.left < compositionOffset) compositionOffset = target.left
            revealComposition = false
        }
        // Clamping after the reveals keeps even a computed offset within the line.
        compositionOffset = compositionOffset.coerceIn(0f, extent)
        c.save()
        c.clipRect(box)
        compositionLine.units.forEach { unit ->
            val rect = RectF(
                box.left + unit.left - compositionOffset, box.top,
                box.left + unit.right - compositionOffset, box.bottom
            )
            val visible = RectF(rect)
            // Units entirely outside the box are neither drawn nor made targets.
            if (!visible.intersect(box)) return@forEach
            // Converted units draw their text in the accent colour on a highlight and reopen the
            // choice when tapped.
            if (unit.selectedIndex >= 0) {
                paint.color = palette.highlight
                c.drawRoundRect(RectF(rect.left, rect.top + d(3f), rect.right, rect.bottom - d(3f)), d(5f), d(5f), paint)
                activeDelete?.takeIf { it.available }?.selectedRanges?.get(unit.selectedIndex)?.let { range ->
                    paint.color = if (palette == UiStyle.light) Color.rgb(255, 204, 188) else Color.rgb(116, 59, 44)
                    // Range offsets index into the unit's text and are measured from its 7 dp text
                    // inset; a range that touches either end extends to the unit's edge.
                    val removalLeft = if (range.first == 0) rect.left
                        else rect.left + d(7f) + paint.measureText(unit.text.substring(0, range.first))
                    val removalRight = if (range.last + 1 == unit.text.length) rect.right
                        else rect.left + d(7f) + paint.measureText(unit.text.substring(0, range.last + 1))
                    c.drawRoundRect(RectF(removalLeft, rect.top + d(3f), removalRight, rect.bottom - d(3f)), d(5f), d(5f), paint)
                }
                text(c, unit.text, rect.left + d(7f), rect.centerY() + d(5f), 15f, green)
                // Target data pins the converted index to this session and revision.
                targets.add(
                    identify(
                        Target(
                            "input_reopen", "重新选择 ${unit.text}", visible,
                            JSONObject().put("index", unit.selectedIndex)
                                .put("revision", snapshot.optLong("revision"))
                                .put("session", snapshot.optLong("session")).toString()
                        )
                    )
                )
                return@forEach
            }
            // Half-open overlap test between [segmentStart, segmentEnd) and the unit's [start,
            // end).
            val segmented = segmentStart < unit.end && segmentEnd > unit.start
            if (segmented) {
                paint.color = when {
                    activeDelete == null -> palette.highlight
                    palette == UiStyle.light -> Color.rgb(255, 204, 188)
                    else -> Color.rgb(116, 59, 44)
                }
                // A range that starts or ends inside the unit is measured with offsetAt, so the
                // highlight covers only the letters in range.
                val selectedLeft = if (segmentStart <= unit.start) rect.left + d(1f)
                    else rect.left + d(5f) + offsetAt(unit, raw, segmentStart)
                val selectedRight = if (segmentEnd >= unit.end) rect.right - d(1f)
                    else rect.left + d(5f) + offsetAt(unit, raw, segmentEnd)
                c.drawRoundRect(
                    RectF(selectedLeft, rect.top + d(3f), selectedRight, rect.bottom - d(3f)),
                    d(5f), d(5f), paint
                )
            }
            text(
                c, unit.text, rect.left + d(5f), rect.centerY() + d(5f), 15f,
                if (segmented && activeDelete == null) green else palette.muted
            )
            // An underline marks units where any raw index carries a segmentation entry.
            val corrected = (unit.start until unit.end).any { index ->
                snapshot.optJSONArray("units")?.optJSONObject(index)?.optJSONObject("segmentation") != null
            }
            if (corrected) {
                paint.color = green
                c.drawRect(rect.left + d(5f), rect.bottom - d(5f), rect.right - d(5f), rect.bottom - d(3.5f), paint)
            }
            targets.add(
                identify(
                    Target(
                        "input_segment", "修改拼音 ${unit.text}", visible,
                        JSONObject().put("start", unit.start).put("end", unit.end)
                            .put("revision", snapshot.optLong("revision"))
                            .put("session", snapshot.optLong("session")).toString()
                    )
                )
            )
            // The caret is drawn only without a selection, and not at the very end of raw.
            if (selection == null && cursor in unit.start + 1..unit.end && cursor < raw.length) {
                val caret = offsetAt(unit, raw, cursor)
                paint.color = green
                c.drawRect(rect.left + d(5f) + caret, rect.top + d(8f), rect.left + d(6f) + caret, rect.bottom - d(6f), paint)
            }
        }
        val lastUnit = compositionLine.units.lastOrNull()
        val anchor = lastUnit?.right ?: 0f
        // Space after the last unit becomes an input_end target only when more than 8 dp of it is
        // visible.
        val endFlow = RectF(box.left + anchor + d(3f) - compositionOffset, box.top, box.right, box.bottom)
        if (endFlow.intersect(box) && endFlow.width() > d(8f)) {
            targets.add(
                identify(
                    Target(
                        "input_end", "继续输入", endFlow,
                        JSONObject().put("end", raw.length)
                            .put("revision", snapshot.optLong("revision"))
                            .put("session", snapshot.optLong("session")).toString()
                    )
                )
            )
        }
        c.restore()
    }

    /**
     * JSON payload naming a raw range together with the session and revision it refers to.
     */
    private fun inputBinding(start: Int, end: Int): JSONObject =
        JSONObject().put("start", start).put("end", end).put("session", snapshot.optLong("session"))
            .put("revision", snapshot.optLong("revision"))

    /**
     * The face turns to the highlight only while this button is the origin; there is no release
     * fade.
     */
    private fun segmentationButton(c: Canvas, name: String, label: String, box: RectF, binding: JSONObject) {
        val target = identify(Target(name, label, RectF(box), binding.toString()))
        targets.add(target)
        paint.color = if (origin?.virtualId == target.virtualId) palette.highlight else palette.utility
        val button = RectF(box)
        button.inset(d(3f), d(4f))
        c.drawRoundRect(button, d(8f), d(8f), paint)
        text(c, fitLabel(label, box.width() - d(14f), 13f), box.centerX(), box.centerY() + d(4.5f), 13f, green, true)
    }

    /**
     * A row above the keys while a selection exists. With several options, a single alternative
     * whose label fits becomes a direct button, and otherwise a menu button shows the option
     * count, with a plus when more exist. Manual segmentations add a 78 dp button that sends null
     * ends, and the right 72 dp always continue typing at the end of raw.
     */
    private fun drawSegmentationControls(c: Canvas, top: Float) {
        val selection = snapshot.optJSONObject("selection") ?: return
        val info = snapshot.optJSONObject("segmentation")
        val options = info?.optJSONArray("options")
        // Options are compared with the current ends by their JSON text.
        val current = info?.optJSONArray("current_ends")?.toString()
        val choices = (0 until (options?.length() ?: 0)).map { options!!.getJSONObject(it) }
        val alternatives = choices.filter { it.getJSONArray("ends").toString() != current }
        val binding = inputBinding(selection.getInt("start"), selection.getInt("end"))
        val w = width.toFloat()
        val right = w - d(72f)
        val manual = info != null && info.optBoolean("manual")
        val splitRight = right - if (manual) d(78f) else 0f
        if (choices.size > 1) {
            val next = alternatives.firstOrNull()
            var label = next?.let { "改为 ${it.getString("label")}" } ?: ""
            // A single alternative that fits is applied directly; otherwise the button opens the menu.
            val direct = choices.size <= 2 && next != null && measureLabel(label, 13f) <= splitRight - d(22f)
            // A direct choice carries its ends in the binding; the menu button sends the bare
            // selection range.
            if (direct) binding.put("ends", next!!.getJSONArray("ends"))
            val name = if (direct) "input_segmentation" else "input_segmentation_menu"
            if (!direct) {
                // Under 115 dp the shorter title is used.
                val title = if (splitRight < d(115f)) "分词" else "调整分词"
                label = "$title · ${choices.size}${if (info?.optBoolean("more") == true) "+" else ""}"
            }
            segmentationButton(c, name, label, RectF(d(4f), top, splitRight, top + d(44f)), binding)
        } else {
            text(c, "左右拖选拼音", d(10f), top + d(27f), 13f, palette.muted)
        }
        // The null ends are sent as JSONObject.NULL, so the key is present with a null value.
        if (manual) {
            segmentationButton(
                c, "input_segmentation", "恢复自动", RectF(splitRight, top, right, top + d(44f)),
                inputBinding(selection.getInt("start"), selection.getInt("end")).put("ends", JSONObject.NULL)
            )
        }
        // This input_end always spans the whole raw input.
        segmentationButton(
            c, "input_end", "继续输入", RectF(right, top, w, top + d(44f)),
            inputBinding(0, snapshot.optString("raw").length)
        )
    }

    /**
     * Creates only cells that meet the viewport: with seven columns, 48 dp rows and an offset of
     * 100 dp, drawing starts at row 2, which is index 14. Each item callback must add exactly one
     * target, because its rect is then clipped through targets.last().
     */
    private fun drawScrollingGrid(c: Canvas, count: Int, columns: Int, rowDp: Float, item: (Int, RectF)->Unit) {
        // contentMax is the full grid height minus the viewport; a grid shorter than the viewport
        // cannot scroll.
        val row=d(rowDp); contentMax=max(0f,ceil(count/columns.toFloat())*row-scrollViewport.height()); contentOffset=contentOffset.coerceIn(0f,contentMax)
        val first=(contentOffset/row).toInt()*columns; val last=min(count,ceil((contentOffset+scrollViewport.height())/row).toInt()*columns); c.save(); c.clipRect(scrollViewport)
        for(i in first until last){val rect=RectF(width.toFloat()*(i%columns)/columns,scrollViewport.top+i/columns*row-contentOffset,width.toFloat()*(i%columns+1)/columns,scrollViewport.top+(i/columns+1)*row-contentOffset);item(i,rect);targets.last().rect.intersect(scrollViewport)}
        c.restore(); drawScrollBar(c)
    }
    private fun drawScrollBar(c: Canvas) {
        // Fully visible while dragging or flinging, then timed from scrollVisibleAt.
        val still=SystemClock.uptimeMillis()-scrollVisibleAt; val alpha=if(scrollDragging||!scroller.isFinished)1f else (1f-(still-650)/250f).coerceIn(0f,1f)
        if(contentMax>0f&&alpha>0f){
            // Thumb height is the viewport squared over the content plus the viewport, at least 18
            // dp: a 200 px viewport with contentMax 600 px gives 50 px.
            val height=max(d(18f),scrollViewport.height().pow(2)/(contentMax+scrollViewport.height())); val top=scrollViewport.top+contentOffset/contentMax*(scrollViewport.height()-height)
            // Keeps animating only until the fade ends at 900 ms.
            paint.color=blend(bg,palette.muted,.65f*alpha); c.drawRoundRect(RectF(width-d(3f),top,width.toFloat(),top+height),d(2f),d(2f),paint); if(still<900&&!scrollDragging)postInvalidateOnAnimation()
        }
    }
    /**
     * Also drops a pending long press, because a candidate under the finger may move away.
     */
    private fun resetScroll() {
        removeCallbacks(candidateLongPress); scrollVisibleAt=SystemClock.uptimeMillis(); scroller.forceFinished(true); contentOffset=0f; contentMax=0f; scrollViewport.setEmpty()
    }
    /**
     * Also marks the scroll bar as visible.
     */
    private fun setContentOffset(value: Float) { scrollVisibleAt=SystemClock.uptimeMillis(); contentOffset=value.coerceIn(0f,contentMax); invalidate() }
    /**
     * Called while a fling runs; each frame applies the scroller's position to the axis it was
     * started on.
     */
    override fun computeScroll() {
        if(scroller.computeScrollOffset()){
            if(flingHorizontal){stripOffset=scroller.currX.toFloat().coerceIn(0f,stripMax); invalidate()}else setContentOffset(scroller.currY.toFloat())
            postInvalidateOnAnimation()
        }
    }
    /**
     * Full-view list of segmentation options. It closes itself when the snapshot no longer has a
     * selection or segmentation info. The first entry sends null ends, the others send each
     * option's ends, and the option equal to the current ends is highlighted.
     */
    private fun drawSegmentationMenu(c: Canvas) {
        val selection=snapshot.optJSONObject("selection")
        // Closing the menu here takes effect from the next frame.
        if(selection == null){segmentationMenu=false;return}
        val segmentation=snapshot.optJSONObject("segmentation")?:run{segmentationMenu=false;return}; val w=width.toFloat()
        text(c,"选择分词方式",d(12f),d(29f),16f); segmentationButton(c,"input_segmentation_close","返回",RectF(w-d(64f),0f,w,d(44f)),inputBinding(selection.getInt("start"),selection.getInt("end")))
        scrollViewport.set(0f,d(44f),w,height.toFloat())
        val options=mutableListOf<Pair<String,JSONArray?>>("恢复自动" to null)
        val source=segmentation.optJSONArray("options"); for(i in 0 until (source?.length() ?: 0)){val option=source!!.getJSONObject(i);options.add(option.getString("label") to option.getJSONArray("ends"))}
        paint.textSize=d(15f);paint.typeface=regularFont
        // Labels wrap with breakText; coerceAtLeast(1) guarantees progress even when one character
        // is wider than the line.
        val wrapped=options.map{(label,_)->buildList{var start=0;while(start<label.length){val count=paint.breakText(label,start,label.length,true,w-d(32f),null).coerceAtLeast(1);add(label.substring(start,start+count));start+=count}}}
        // Each row is 16 dp plus 22 dp per line, at least 48 dp; three lines give 82 dp.
        val heights=wrapped.map{max(d(48f),d(16f)+it.size*d(22f))}
        // 40 dp more is reserved for the closing note when more options exist.
        contentMax=max(0f,heights.sum()+(if(segmentation.optBoolean("more")) d(40f) else 0f)-scrollViewport.height()); contentOffset=contentOffset.coerceIn(0f,contentMax)
        var y=scrollViewport.top-contentOffset
        c.save(); c.clipRect(scrollViewport)
        options.forEachIndexed{index,(label,ends)->
            val box=RectF(d(6f),y,w-d(6f),y+heights[index]); val visible=RectF(box)
            if(visible.intersect(scrollViewport)){targets.add(identify(Target("input_segmentation",label,visible,inputBinding(selection.getInt("start"),selection.getInt("end")).put("ends",ends?:JSONObject.NULL).toString())))
                // Compared by JSON text, so the null-ends entry is never highlighted here.
                paint.color=if(ends?.toString()==segmentation.optJSONArray("current_ends")?.toString()) palette.highlight else palette.utility;c.drawRoundRect(RectF(box).apply{inset(0f,d(3f))},d(8f),d(8f),paint)
                wrapped[index].forEachIndexed{line,_->text(c,wrapped[index][line],box.left+d(10f),box.top+d(27f+line*22f),15f,green)}
            }
            y+=heights[index]
        }
        // The note follows the last row at the running y, so it scrolls with the list.
        if(segmentation.optBoolean("more")) text(c,"方案较多，可缩小选区",d(12f),y+d(25f),13f,palette.muted)
        c.restore(); drawScrollBar(c)
    }
    /**
     * Expanded view: a composition header left of a 48 dp collapse key, an optional segmentation
     * row, and a vertical candidate scroll area filling the rest.
     */
    private fun drawCandidatePanel(c: Canvas) {
        val w=width.toFloat(); val raw=snapshot.optString("raw"); val units=snapshot.optJSONArray("units")
        // Each letter of the raw input is followed by its tone as a superscript digit
        val preedit=buildString{
            raw.forEachIndexed{index,char->
                append(char); val tone=units?.optJSONObject(index)?.optInt("tone",0)?:0; if(tone>0) append(pinyinToneLabels[tone])
            }
        }; val limit=w-d(48f)
        // The header's composition target carries the raw text with tone marks as its
        // accessibility label.
        val headerHeight=d(44f); drawComposition(c,RectF(0f,0f,limit,headerHeight)); targets.add(identify(Target("composition",preedit,RectF(0f,0f,limit,headerHeight)))); add(c,"collapse","⌨",w-d(48f),0f,w,headerHeight)
        val segmenting=snapshot.optJSONObject("selection") != null
        if(segmenting) drawSegmentationControls(c,headerHeight)
        // Only the candidate area fades in during a page entrance.
        scrollViewport.set(0f,headerHeight+if(segmenting) d(44f) else 0f,w,height.toFloat()); val save=beginContentMotion(c,scrollViewport.top); drawCandidates(c,true); c.restoreToCount(save)
    }
    /**
     * The held list wins while a scroll touch is down. Otherwise it returns the loaded pages,
     * followed by the AI candidate when the slot is on and its id is not already present.
     */
    private fun candidateItems():List<JSONObject>{
        heldCandidates?.let{return it}
        val localItems=candidatePages.items; val extra=aiCandidate?.takeIf{showAiSlot&&localItems.none{candidate->candidate.optString("id")==it.optString("id")}}; return extra?.let{localItems+it} ?: localItems
    }
    /**
     * Restores the composition scroll saved at a partial-candidate press, drops the frozen list,
     * and applies any snapshot that arrived meanwhile with its continuation flag. The pending
     * fields are cleared before updateSnapshot runs, so that call applies the snapshot directly.
     */
    private fun releaseCandidates(){
        compositionPressOffset?.let{compositionOffset=it};compositionPressOffset=null;heldCandidates=null;val next=pendingSnapshot;val continueCandidates=pendingCandidateContinuation;pendingSnapshot=null;pendingCandidateContinuation=false;if(next!=null)updateSnapshot(next,continueCandidates)
    }
    /**
     * Lays out candidates either as a horizontally scrolling strip or as a vertically scrolling
     * grid, and adds the visible ones clipped to the viewport. Partial candidates carry a hint
     * that later pinyin is kept. More pages are requested once scrolling is within two viewport
     * heights, or one strip width, of the end.
     */
    private fun drawCandidates(c: Canvas, expanded: Boolean) {
        // Scroll limits are recomputed from the new layout before use, so an offset past a
        // shrunken list is clamped.
        val items=candidateItems(); val cells=candidateLayout.arrange(items,scrollViewport.width(),expanded,snapshot.optString("raw").length); if(expanded){contentMax=max(0f,candidateLayout.extent-scrollViewport.height());contentOffset=contentOffset.coerceIn(0f,contentMax)}else{stripMax=max(0f,candidateLayout.extent-scrollViewport.width());stripOffset=stripOffset.coerceIn(0f,stripMax)}; val firstId=snapshot.optJSONArray("candidates")?.optJSONObject(0)?.optString("id");c.save();c.clipRect(scrollViewport)
        cells.forEach{candidate->
            val rect=RectF(candidate.bounds).apply{offset(scrollViewport.left-if(expanded)0f else stripOffset,scrollViewport.top-if(expanded)contentOffset else 0f)}; val clipped=RectF(rect); if(!clipped.intersect(scrollViewport))return@forEach; val item=candidate.item; val text=item.getString("text"); val id=item.getString("id");val target=identify(Target("candidate",text,clipped,id,if(candidate.partial)"保留后续拼音" else ""));targets.add(target)
            // Highlighted candidates start at 55% and rise to full as the press animates; others
            // show only the press amount. The pressed candidate is drawn at full press at once,
            // not animated.
            val first=target.data==firstId;val ai=target.data==aiId;val held=!scrollDragging&&origin?.virtualId==target.virtualId;val progress=if(held)1f else if(motion.releasedId==target.virtualId)motion.release else 0f;if(first||ai||progress>0f){paint.color=blend(bg,palette.highlight,if(first||ai)0.55f+.45f*progress else progress);c.drawRoundRect(RectF(rect).apply{inset(d(3f),d(if(expanded)3f else 6f))},d(9f),d(9f),paint)}
            candidate.text.paint.color=if(first||ai)green else ink
            // Text is centred vertically inside the cell and indented 12 dp.
            val textY=rect.top+(rect.height()-candidate.text.height)/2
            c.save();c.translate(rect.left+d(12f),textY);candidate.text.draw(c);c.restore();if(!expanded){paint.color=palette.line;c.drawRect(rect.right-d(.5f),rect.top+d(19f),rect.right,rect.bottom-d(19f),paint)}
        }
        c.restore()
        // Request the next page of candidates once scrolling nears the end of the loaded ones
        val near=if(expanded) contentMax-contentOffset<scrollViewport.height()*2 else stripMax-stripOffset<scrollViewport.width(); if(heldCandidates==null&&candidatePages.items.size<candidatePages.total&&near)post{if(panel.isEmpty()&&hasComposition(snapshot))action("candidate_more",null,0,0f,0f)};if(expanded)drawScrollBar(c)
    }
    /**
     * Keys use their partitioned areas; every other target uses its drawn rect.
     */
    private fun touchBounds(target: Target): RectF { return keyTouchBounds[target.virtualId] ?: target.rect }

    // Splits the keyboard area into touch rectangles so every point on the keys belongs to exactly one key.
    private fun rebuildKeyTouchBounds() {
        // Panels and the expanded view have no partition, so their keys keep their drawn rects.
        keyTouchBounds = emptyMap()
        if (expanded || panel.isNotEmpty()) return
        // Keys with the same top form one row, sorted from top to bottom.
        val rows = targets.filter { it.key }.groupBy { it.rect.top }.toSortedMap().values.toList()
        // Each row's span is its drawn height inset by 3 dp, and the range shared among rows runs
        // from keyTop to the bottom of the view.
        val vertical = TouchPartition.cover(
            rows.map { row -> TouchPartition.Span(row.minOf { it.rect.top } + d(3f), row.maxOf { it.rect.bottom } - d(3f)) },
            d(if (panel.isEmpty()) keyTop else 40f), height.toFloat()
        )
        keyTouchBounds = buildMap {
            rows.forEachIndexed { rowIndex, row ->
                val sorted = row.sortedBy { it.rect.left }
                // Within a row, spans are the keys inset by 2 dp, and the range covers the full
                // width.
                val horizontal = TouchPartition.cover(sorted.map { TouchPartition.Span(it.rect.left + d(2f), it.rect.right - d(2f)) }, 0f, width.toFloat())
                sorted.forEachIndexed { index, target ->
                    put(target.virtualId, RectF(horizontal[index].start, vertical[rowIndex].start, horizontal[index].end, vertical[rowIndex].end))
                }
            }
        }
    }

    /**
     * Points outside the view hit nothing. Later targets win and stale input targets are skipped,
     * while the composition area and non-interactive labels are only fallbacks. While composing on
     * the plain keyboard, the band between the composition line and the keys returns a synthetic
     * candidate_strip target with virtual id -1.
     */
    internal fun targetAt(x: Float, y: Float): Target? {
        if (x < 0f || x >= width || y < 0f || y >= height) return null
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
        // This drops a pending long press so the card long press cannot fire after the cancel.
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
        // Tells the host to abandon every preview session that may be open, including those of
        // held typing touches.
        if (gesture.mode == "cursor" || typingTouches.any { it.gesture.mode == "cursor" }) action("cursor_cancel", null, 0, 0f, 0f)
        if (origin?.name == "delete" || typingTouches.any { it.target.name == "delete" }) action("delete_cancel", null, 0, 0f, 0f)
        if (isAi(origin?.name)) action("ai_cancel", null, 0, 0f, 0f)
        if (origin?.name == "phrases") action("phrase_cancel", null, 0, 0f, 0f)
        // Phrases fixed at down are dropped, so a later pick cannot commit from an old list.
        fixedPhrases = emptyList()
        compositionTouch = false
        compositionDragging = false
        compositionSelecting = false
        compositionSelectionPreview = null
        compositionSelectionAnchor = null
        typingTouches.clear()
        overlappingTyping = false
        origin = null
        // Releasing held candidates may apply a pending snapshot right away.
        releaseCandidates()
        cancelled = true
        preview = ""
        deletePreview = null
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate()
    }

    /**
     * Feeds the pointer's movement, older samples first, into the gesture in dp relative to the
     * down point in screen coordinates. It then routes the move: overlapping space or delete
     * ignore it, strip and scroll touches scroll, composition drags scroll or select, and
     * otherwise mode changes trigger begin actions, haptics, previews and edge repeat.
     */
    private fun updateGesture(event: MotionEvent, pointerIndex: Int) {
        if (cancelled) return
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        // Any sample beyond the slop cancels the long press, even if the finger came back by the
        // newest sample.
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
        // Historical samples only have view coordinates; adding the current raw-minus-view offset
        // converts them to screen coordinates, as long as the view did not move during the batch.
        val rawDeltaX = event.getRawX(pointerIndex) - event.getX(pointerIndex)
        val rawDeltaY = event.getRawY(pointerIndex) - event.getY(pointerIndex)
        for (history in 0 until event.historySize) {
            gesture.update(
                (event.getHistoricalX(pointerIndex, history) + rawDeltaX - downRawX) / density,
                (event.getHistoricalY(pointerIndex, history) + rawDeltaY - downRawY) / density
            )
        }
        // Screen coordinates keep the gesture steady if the view itself moves during the touch.
        val dx = (event.getRawX(pointerIndex) - downRawX) / density
        val dy = (event.getRawY(pointerIndex) - downRawY) / density
        gesture.update(dx, dy)
        // Returning to the origin clears a host status so that edge repeat can resume.
        if (gesture.horizontal && gesture.atOrigin) horizontalStatus = ""
        // Overlapping space and delete only count as taps, so their drags stop here.
        if (overlappingTyping && origin?.name in setOf("space", "delete")) return
        if (stripTouch) {
            velocity?.addMovement(event)
            val deltaX = event.getX(pointerIndex) - downX
            val deltaY = event.getY(pointerIndex) - downY
            // With a slop of 16 px, dx 30 and dy 20, the strip scrolls, since 30 > 16 and 30 > 24.
            // A mostly vertical move sets -1 and falls through to the normal handling.
            if (stripDirection == 0) {
                if (abs(deltaX) > slop && abs(deltaX) > abs(deltaY) * 1.2f) stripDirection = 1
                else if (abs(deltaY) > slop && abs(deltaY) > abs(deltaX) * 1.2f) stripDirection = -1
            }
            // Scrolling the strip also tells ancestors not to intercept, so a parent cannot take
            // over the drag.
            if (stripDirection == 1) {
                scrollDragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
                stripOffset = (startStripOffset - deltaX).coerceIn(0f, stripMax)
                syncOperationHint()
                invalidate()
                return
            }
        }
        if (scrollTouch) {
            velocity?.addMovement(event)
            val deltaY = event.getY(pointerIndex) - downY
            // Scrolling starts only past the touch slop; until then the touch can still tap.
            if (abs(deltaY) > ViewConfiguration.get(context).scaledTouchSlop) scrollDragging = true
            if (scrollDragging) setContentOffset(startOffset - deltaY)
            syncOperationHint()
            return
        }
        if (compositionTouch) {
            // The 12 dp threshold is in the same dp units as the gesture deltas.
            if (abs(dx) > 12f && abs(dx) > abs(dy) * 1.2f && gesture.mode.isEmpty()) compositionDragging = true
            if (compositionDragging) {
                val selectionAnchor = compositionSelectionAnchor
                // A drag that began on an unconverted segment selects; one that began on input_end
                // or input_reopen only scrolls.
                if (selectionAnchor != null) {
                    compositionSelecting = true
                    val pointerX = event.getX(pointerIndex)
                    // Scroll the line while the finger rests near either edge of the viewport.
                    if (pointerX < compositionViewport.left + d(16f)) compositionOffset -= d(8f)
                    // Edge scroll moves 8 dp per move event while the finger is within 16 dp of
                    // either edge.
                    if (pointerX > compositionViewport.right - d(16f)) compositionOffset += d(8f)
                    compositionOffset = compositionOffset.coerceIn(
                        0f,
                        max(0f, compositionLine.extent - compositionViewport.width())
                    )
                    // Only unconverted units can join the selection. The unit nearest the finger,
                    // at distance 0 when inside it, extends the range from the anchor: an anchor
                    // covering 2 until 5 and a unit covering 6 until 8 preview 2 until 8.
                    val committable = compositionLine.units.filter { it.selectedIndex < 0 }
                    val targetPoint = pointerX - compositionViewport.left + compositionOffset
                    committable.minByOrNull { unit ->
                        when {
                            targetPoint < unit.left -> unit.left - targetPoint
                            targetPoint > unit.right -> targetPoint - unit.right
                            else -> 0f
                        }
                    }?.let { target ->
                        compositionSelectionPreview = min(selectionAnchor.first, target.start) until
                            max(selectionAnchor.last + 1, target.end)
                    }
                } else {
                    // Without an anchor the line follows the finger; dx is in dp, so d() converts
                    // it back to pixels.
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
        // Letters pull down into their alternate and delete into undo. The pull follows the finger
        // only once that mode is active, or while no mode has started and the drag is mostly
        // downward.
        if (target.name in setOf("letter", "delete")) {
            val pullMode = if (target.name == "delete") "undo" else "alternate"
            // The key follows the finger down once its pull gesture is active or a mostly vertical drag starts.
            val followsDown = gesture.mode == pullMode || (gesture.mode.isEmpty() && dy > abs(dx) * 1.2f)
            // (dy − 2) / 18 leaves a 2 dp dead zone and then maps 18 dp of travel to a full pull,
            // so dy 11 gives 0.5.
            motion.pull(
                target.virtualId,
                if (followsDown) (dy - 2f) / 18f else 0f,
                gesture.mode == pullMode && gesture.selected
            )
        }
        // Begin actions fire once when a mode is entered, not on every move.
        if (gesture.mode == "cursor" && oldMode != "cursor") action("cursor_begin", null, 0, 0f, 0f)
        if (gesture.mode == "delete" && oldMode != "delete") action("delete_begin", null, 0, 0f, 0f)
        if (gesture.mode == "delete_action" && oldMode != "delete_action") action("delete_action_begin", null, 0, 0f, 0f)
        // One tick for every discrete change of tone, selection or step.
        if (oldTone != gesture.tone || oldSelected != gesture.selected || oldSteps != gesture.steps) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
        // Per-mode previews: cursor, delete and selection modes send steps to the host, and the
        // others only update the preview text.
        when (gesture.mode) {
            "cursor", "delete" -> if (oldSteps != gesture.steps || oldMode != gesture.mode) dispatchHorizontalPreview()
            "uppercase" -> {
                setPreview(
                    if (gesture.selected) {
                        // An up-swipe bound on the shortcuts screen names its binding.
                        val label = shortcuts[ShortcutAction.slot(target.label, english = true)]?.firstOrNull()?.label
                            ?: "输入 ${target.label.uppercase()}"
                        "$label · 松手确认"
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
        // Edge repeat is driven only by real moves, never by the release call or while typing
        // overlaps.
        if (gesture.horizontal && horizontalValid && !overlappingTyping && event.actionMasked == MotionEvent.ACTION_MOVE) {
            horizontalEdge.update(
                gesture,
                event.getX(pointerIndex) / density,
                event.getY(pointerIndex) / density,
                width / density,
                height / density,
                SystemClock.uptimeMillis()
            )
            // At an edge a tick is posted; away from it, or when a status is shown, repetition
            // stops.
            if (horizontalEdge.direction == 0 || horizontalStatus.isNotEmpty()) cancelHorizontalTick()
            else scheduleHorizontalTick()
        } else {
            cancelHorizontalTick()
            horizontalEdge.stop()
        }
        syncOperationHint()
        invalidate()
    }

    /**
     * Routes events before handling them. A second pointer during a horizontal gesture cancels it.
     * A learn key press claims its pointer, and while that pointer is down, the other pointers are
     * forwarded with actions rewritten so the first typing pointer appears as a fresh down and its
     * release as an up.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_POINTER_DOWN && gesture.horizontal && !overlappingTyping) {
            cancelGesture()
            return true
        }
        // Cancels bypass the learning routing, so every state is cleared.
        if (e.actionMasked == MotionEvent.ACTION_CANCEL) {
            return handleTouchEvent(e, e.actionMasked, e.actionIndex, 0)
        }
        // A plain down while a learning pointer is still recorded means the previous stream never
        // ended, so everything is reset first.
        if (e.actionMasked == MotionEvent.ACTION_DOWN && learningPointer >= 0) {
            cancelGesture()
        }
        // Only a down on the learn key claims the learning pointer; an ordinary down just hides a
        // tapped hint.
        if (e.actionMasked in setOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN) && learningPointer < 0) {
            val pointerIndex = e.actionIndex
            val learningTarget = if (learningAvailable) targetAt(e.getX(pointerIndex), e.getY(pointerIndex)) else null
            if (learningTarget?.name == "learn") {
                if (e.actionMasked == MotionEvent.ACTION_DOWN) cancelGesture()
                learningPointer = e.getPointerId(pointerIndex)
                learningHeld = true
                learningAccessible = false
                learningFocused = null
                // The hold area is the key grown by 12 dp per side; leaving it hides the hints but
                // keeps the pointer claimed until it lifts.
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
            // A missing learning pointer also hides the held hints.
            if (primaryIndex < 0 || !learningRect.contains(e.getX(primaryIndex), e.getY(primaryIndex))) {
                learningHeld = false
                invalidate()
            }
            // All pointers except the learning one are treated as typing pointers.
            val typingPointers = (0 until e.pointerCount)
                .filter { e.getPointerId(it) != primaryPointer }
            val pointerIndex = e.actionIndex
            // Events from the learning pointer itself are passed on as moves, so they only update
            // the typing pointers' gestures.
            val delegatedAction = when {
                e.getPointerId(pointerIndex) == primaryPointer && e.actionMasked != MotionEvent.ACTION_MOVE ->
                    MotionEvent.ACTION_MOVE
                typingPointers.size == 1 && e.actionMasked == MotionEvent.ACTION_POINTER_DOWN -> MotionEvent.ACTION_DOWN
                typingPointers.size == 1 && e.actionMasked == MotionEvent.ACTION_POINTER_UP -> MotionEvent.ACTION_UP
                else -> e.actionMasked
            }
            val interactionIndex = e.findPointerIndex(interactionPointer).takeIf { it in typingPointers }
            // Moves follow the pointer that started the current interaction, falling back to the
            // first typing pointer.
            val delegatedPointer = interactionIndex ?: typingPointers.firstOrNull() ?: 0
            if (e.actionMasked in setOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP) &&
                e.getPointerId(e.actionIndex) == primaryPointer
            ) {
                learningPointer = -1
                learningHeld = false
                invalidate()
            }
            // When only the learning pointer is down, nothing else is handled, and the event still
            // counts as consumed.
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

    /**
     * Routes a touch event either to the active typing touches or to the press, scroll, strip and
     * release handling of a single interaction.
     */
    private fun handleTouchEvent(e: MotionEvent, actionMasked: Int, actionIndex: Int, primary: Int): Boolean {
        return if (actionMasked != MotionEvent.ACTION_DOWN && typingTouches.isNotEmpty()) onTypingTouchEvent(e, actionMasked, actionIndex)
        else when (actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A fresh down starts from a clean horizontal state and no pending long press.
                stopHorizontal()
                removeCallbacks(candidateLongPress)
                if (typingTouches.isNotEmpty()) cancelGesture()
                clearAiHintDelay()
                onInteractionStarted?.invoke()
                motion.interruptForTouch()
                // These values freeze the AI region's layout for the whole gesture.
                aiSlotAtDown = aiEntry.canEdit
                recentAiAtDown = drawnRecentAiCommand
                aiWidthAtDown = drawnAiWidth
                interactionPointer = e.getPointerId(primary)
                // The origin is chosen from the hit test before any state changes.
                origin = targetAt(e.getX(primary), e.getY(primary))
                // A composition touch needs both a composition target and a point inside the
                // visible composition line.
                compositionTouch = origin?.name in setOf(
                    "input_segment",
                    "input_end",
                    "input_reopen",
                ) && compositionViewport.contains(e.getX(primary), e.getY(primary))
                compositionDragging = false
                compositionSelecting = false
                compositionSelectionPreview = null
                // The anchor is the pressed segment's raw range, read back from its JSON data.
                compositionSelectionAnchor = origin?.takeIf { it.name == "input_segment" }?.data?.let {
                    JSONObject(it).let { item -> item.getInt("start") until item.getInt("end") }
                }
                compositionStartOffset = compositionOffset
                // A candidate that ends before the end of raw keeps later pinyin. Its press
                // scrolls the composition line to its start for the preview highlight, and the
                // saved offset returns on release.
                if (origin?.name == "candidate") {
                    val selectable = candidateItems().any {
                        it.optString("id") == origin?.data && it.optInt("end") < snapshot.optString("raw").length
                    }
                    if (selectable) {
                        compositionPressOffset = compositionOffset
                        compositionOffset = 0f
                    }
                }
                // Disabled targets never become the origin, so they get no press, hint or action.
                if (origin?.let(::enabled) == false) origin = null
                downRevision = snapshot.optLong("revision")
                downSession = snapshot.optLong("session")
                // Scroll touches need a scrolling panel and a point inside its viewport; strip
                // touches need the plain composing keyboard.
                scrollTouch = (expanded || characterPanel || segmentationMenu) &&
                    scrollViewport.contains(e.getX(primary), e.getY(primary))
                stripTouch = !expanded && panel.isEmpty() && hasComposition(snapshot) &&
                    scrollViewport.contains(e.getX(primary), e.getY(primary))
                // Only strip and expanded scroll touches freeze candidates; character and
                // segmentation lists do not.
                if (stripTouch || scrollTouch && expanded) heldCandidates = candidateItems().toList()
                // A down during a running fling only stops it: it counts as a drag from the start,
                // so it cannot tap.
                scrollDragging = (scrollTouch || stripTouch) && !scroller.isFinished
                stripDirection = if (stripTouch && scrollDragging) 1 else 0
                scroller.forceFinished(true)
                startOffset = contentOffset
                startStripOffset = stripOffset
                velocity?.recycle()
                velocity = if (scrollTouch || stripTouch) VelocityTracker.obtain()
                    .apply { addMovement(e) } else null
                downX = e.getX(primary)
                downY = e.getY(primary)
                downRawX = e.getRawX(primary)
                downRawY = e.getRawY(primary)
                // Language, quick emoji, quick symbols and phrases are copied for the gesture, so
                // pick indexes stay valid if the lists change meanwhile.
                fixedEnglish = english
                fixedEmoji = quickEmoji.toList()
                fixedSymbols = quickSymbols.toList()
                // Phrases are offered only for the phrases key with the common plugin active.
                fixedPhrases = if (
                    origin?.name == "phrases" && FeaturePlugins.active(context, "common")
                ) quickPhrases.toList() else emptyList()
                // Letters and literals need 24 dp before a gesture starts and other keys 16 dp,
                // but never less than the system touch slop in dp.
                gesture = KeyGesture(
                    origin?.name ?: "",
                    fixedEnglish,
                    maxOf(
                        if (origin?.name in setOf("letter", "literal")) 24f else 16f,
                        ViewConfiguration.get(context).scaledTouchSlop / density,
                    ),
                    FeaturePlugins.active(context, "copied"),
                    fixedPhrases.size,
                )
                deletePreview = null
                cursorContext = ""
                cancelled = false
                // The phrase session opens at once, so the host is ready before a pick is
                // released.
                if (origin?.name == "phrases" && fixedPhrases.isNotEmpty()) {
                    action("phrase_begin", null, 0, 0f, 0f)
                }
                if (learningHintVisible && origin?.name == "letter") {
                    learningFocused = origin?.label
                }
                // A typing key starts the list of typing touches, which then owns the rest of this
                // stream.
                if (typingKey(origin)) {
                    overlappingTyping = false
                    typingTouches += TypingTouch(
                        pointerId = e.getPointerId(primary),
                        target = origin!!,
                        english = fixedEnglish,
                        x = downX,
                        y = downY,
                        rawX = downRawX,
                        rawY = downRawY,
                        gesture = gesture,
                    )
                }
                origin?.let { motion.press(it.virtualId) }
                // Candidate, strip and commit cells get their click feedback at release instead.
                if (origin != null && origin?.name !in setOf(
                        "composition",
                        "candidate",
                        "candidate_strip",
                        "expand",
                        "emoji_commit",
                        "symbol_commit",
                    )
                ) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                // The AI session opens at once, and the hint appears after 180 ms if the key is
                // still held.
                if (origin?.name.isAi()) {
                    action("ai_begin", origin?.data, 0, 0f, 0f)
                    postDelayed(revealAiHint, 180L)
                }
                syncOperationHint()
                // The long press is armed only when the candidate press does not come from a
                // running fling.
                if ((origin?.name ?: "") == "candidate" && !scrollDragging) {
                    postDelayed(candidateLongPress, ViewConfiguration.getLongPressTimeout().toLong())
                }
                // Any press claims the stream from ancestors until release or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                invalidate()
                true
            }
            MotionEvent.ACTION_MOVE -> {
                updateGesture(e, primary)
                true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                cancelGesture()
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                cancelGesture()
                true
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(candidateLongPress)
                clearAiHintDelay()
                updateGesture(e, primary)
                // A scroll or strip release never triggers a tap; it may only fling.
                if ((scrollTouch || stripTouch) && scrollDragging) {
                    velocity?.computeCurrentVelocity(1000, ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat())
                    val horizontal = stripTouch && stripDirection == 1
                    // Velocities are negated because content moves against the offset: a finger
                    // moving right lowers the strip offset.
                    val fling = -(if (horizontal) velocity?.xVelocity ?: 0f else velocity?.yVelocity ?: 0f)
                    flingHorizontal = horizontal
                    // Below the system minimum the content simply stops where it is.
                    if (abs(fling) > ViewConfiguration.get(context).scaledMinimumFlingVelocity) {
                        scroller.fling(
                            if (horizontal) stripOffset.toInt() else 0,
                            if (horizontal) 0 else contentOffset.toInt(),
                            if (horizontal) fling.toInt() else 0,
                            if (horizontal) 0 else fling.toInt(),
                            0,
                            if (horizontal) stripMax.toInt() else 0,
                            0,
                            if (horizontal) 0 else contentMax.toInt(),
                        )
                        postInvalidateOnAnimation()
                    }
                    velocity?.recycle()
                    velocity = null
                    scrollTouch = false
                    stripTouch = false
                    scrollDragging = false
                    // Clearing origin here ends the gesture without any action.
                    origin = null
                    syncOperationHint()
                    releaseCandidates()
                    parent?.requestDisallowInterceptTouchEvent(false)
                    invalidate()
                    return true
                }
                velocity?.recycle()
                velocity = null
                scrollTouch = false
                stripTouch = false
                val pressedOrigin = origin
                stopHorizontal()
                // canTap and the mode are read after the last update above, so the final position
                // counts.
                val canTap = gesture.canTap
                // A release counts only if it taps or completes an action, and the gesture is not
                // set to cancel on release.
                val upAction = (canTap || gesture.hasAction) && !gesture.cancelOnRelease
                // Only a counted release plays the release animation.
                if (pressedOrigin != null && !cancelled && !scrollDragging && upAction) {
                    motion.release(pressedOrigin.virtualId)
                }
                origin = null
                setPreview("")
                deletePreview = null
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                // A scoped input is stale when the snapshot changed since the finger went down.
                val staleAux = pressedOrigin?.name?.let(::scopedInput) == true &&
                    (downRevision != (pendingSnapshot ?: snapshot).optLong("revision") ||
                        downSession != (pendingSnapshot ?: snapshot).optLong("session"))
                val selectionPreview = compositionSelectionPreview
                val compositionSelected = compositionSelecting
                compositionSelectionPreview = null
                compositionSelectionAnchor = null
                compositionSelecting = false
                // Candidates are released before dispatch, so a pending snapshot is applied first.
                releaseCandidates()
                // A selection drag sends at most one new selection and then ends the release; no
                // tap follows.
                if (!cancelled && compositionSelected && selectionPreview != null && !staleAux) {
                    val current = snapshot.optJSONObject("selection")
                    // Re-sending the selection that is already current is skipped.
                    if (
                        current?.optInt("start") != selectionPreview.first ||
                        current.optInt("end") != selectionPreview.last + 1
                    ) {
                        action(
                            "input_segment",
                            inputBinding(selectionPreview.first, selectionPreview.last + 1).toString(),
                            0,
                            0f,
                            0f,
                        )
                    }
                    return true
                }
                // A drag that scrolled the composition line, a cancelled gesture or stale input
                // send nothing.
                if (!cancelled && !compositionDragging && pressedOrigin != null && !staleAux) {
                    // An uncounted release closes the session that the gesture opened.
                    if (!upAction) when {
                        pressedOrigin.name == "phrases" -> action("phrase_cancel", null, 0, 0f, 0f)
                        pressedOrigin.name.isAi() -> action("ai_cancel", null, 0, 0f, 0f)
                        gesture.mode in setOf("delete", "delete_action") ->
                            action("delete_cancel", null, 0, 0f, 0f)
                        gesture.mode == "cursor" -> action("cursor_cancel", null, 0, 0f, 0f)
                    } else when (gesture.mode) {
                        "emoji_pick" -> action("emoji_commit", fixedEmoji[gesture.tone - 1], 0, 0f, 0f)
                        "symbol_pick" -> action("symbol_commit", fixedSymbols[gesture.tone - 1], 0, 0f, 0f)
                        "phrase_pick" -> fixedPhrases.getOrNull(gesture.tone - 1)?.let {
                            action("phrase_commit", it.id, 0, 0f, 0f)
                        }
                        "cursor" -> action("cursor_commit", null, gesture.steps, 0f, 0f)
                        "delete" -> action("delete_commit", null, gesture.steps, 0f, 0f)
                        "delete_action" -> action("delete_action_commit", null, gesture.tone, 0f, 0f)
                        "ai_full" -> action(
                            if (gesture.selected) "ai_commit" else "ai_cancel",
                            "full",
                            0,
                            0f,
                            0f,
                        )
                        "ai_selection" -> action(
                            if (gesture.steps > 0) "ai_commit" else "ai_cancel",
                            "selection",
                            0,
                            0f,
                            0f,
                        )
                        "undo" -> action("undo", null, 0, 0f, 0f)
                        "expand" -> action("expand", "gesture", 0, 0f, 0f)
                        "layout" -> action(InputMode.entries[gesture.tone - 1].action, null, 0, 0f, 0f)
                        "clipboard" -> action("clipboard", null, 0, 0f, 0f)
                        else -> if (canTap || gesture.mode.isNotEmpty()) {
                            // Cells excluded from click feedback at down get it now.
                            if (pressedOrigin.name in setOf("candidate", "expand", "emoji_commit", "symbol_commit")) {
                                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            }
                            when {
                                // A saved shortcut replaces the letter's own swipe result.
                                gesture.selected && runShortcut(pressedOrigin, gesture.mode, fixedEnglish) -> Unit
                                gesture.mode == "alternate" && gesture.selected ->
                                    action("alternate", pressedOrigin.hint, 0, 0f, 0f)
                                pressedOrigin.name == "input_segment" && gesture.mode == "tone" ->
                                    action("input_tone", pressedOrigin.data, gesture.tone, 0f, 0f)
                                // Letters send their touch offset within the key, which only this
                                // action carries.
                                pressedOrigin.name == "letter" -> action(
                                    if (fixedEnglish) "english_letter" else "letter",
                                    if (gesture.mode == "uppercase" && gesture.selected) {
                                        pressedOrigin.label.uppercase()
                                    } else pressedOrigin.label,
                                    gesture.tone,
                                    (downX - pressedOrigin.rect.centerX()) / pressedOrigin.rect.width(),
                                    (downY - pressedOrigin.rect.centerY()) / pressedOrigin.rect.height(),
                                )
                                pressedOrigin.name.isAi() -> action("ai_commit", "default", 0, 0f, 0f)
                                // The synthetic strip target has no action of its own.
                                pressedOrigin.name == "candidate_strip" -> Unit
                                else -> tap(pressedOrigin)
                            }
                        }
                    }
                    // performClick runs only for taps, not for completed swipes.
                    if (canTap) performClick()
                }
                // The phrases fixed at down are dropped once the gesture ends, whatever it did.
                fixedPhrases = emptyList()
                true
            }
            else -> true
        }
    }

    /**
     * Makes a typing touch the current interaction by copying its target, language, down point and
     * gesture into the shared fields that updateGesture and drawing read.
     */
    private fun selectTypingTouch(touch: TypingTouch) {
        origin = touch.target
        fixedEnglish = touch.english
        downX = touch.x
        downY = touch.y
        downRawX = touch.rawX
        downRawY = touch.rawY
        gesture = touch.gesture
    }

    /**
     * Pointers missing from this event are skipped.
     */
    private fun updateTypingTouch(e: MotionEvent, touch: TypingTouch) {
        val index = e.findPointerIndex(touch.pointerId)
        if (index < 0) return
        selectTypingTouch(touch)
        updateGesture(e, index)
    }

    /**
     * Handles several typing keys at once, each pointer owning one TypingTouch. Releases are
     * recorded per touch but sent strictly in press order: only the released touches at the front
     * of the list are dispatched, so a key pressed first but released last still types first.
     */
    private fun onTypingTouchEvent(
        e: MotionEvent,
        actionMasked: Int = e.actionMasked,
        actionIndex: Int = e.actionIndex
    ): Boolean {
        when (actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Existing touches are updated before the new pointer joins, so their last
                // movement is not lost.
                typingTouches.filterNot(TypingTouch::released).forEach { updateTypingTouch(e, it) }
                val target = targetAt(e.getX(actionIndex), e.getY(actionIndex))
                // A non-typing key pressed as a second pointer cancels everything.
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
                // From now on space and delete drags are ignored and edge repeat stays off.
                overlappingTyping = true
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
                parent?.requestDisallowInterceptTouchEvent(true)
                syncOperationHint()
                invalidate()
            }

            MotionEvent.ACTION_MOVE ->
                typingTouches.filterNot(TypingTouch::released).forEach { updateTypingTouch(e, it) }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val touch = typingTouches.firstOrNull { !it.released && it.pointerId == e.getPointerId(actionIndex) }
                    ?: return true
                // From API 33, an up flagged as cancelled discards that touch without a final
                // update.
                val cancelled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    e.flags and MotionEvent.FLAG_CANCELED != 0
                if (!cancelled) updateTypingTouch(e, touch)
                stopHorizontal()
                touch.released = true
                // tap and accepted are stored now, while the action waits for earlier touches.
                touch.tap = !cancelled && touch.gesture.canTap
                touch.accepted = !cancelled &&
                    (touch.tap || touch.gesture.hasAction) && !touch.gesture.cancelOnRelease
                // With two keys down, space and delete accept only plain taps.
                if (overlappingTyping && touch.target.name in setOf(
                        "space",
                        "delete"
                    ) && !touch.tap
                ) {
                    touch.accepted = false
                }
                // Cancel messages go out only when no other key overlapped; otherwise the session
                // was never shown.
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
                // Only accepted touches play the release animation.
                if (touch.accepted) motion.release(touch.target.virtualId)
                setPreview("")
                deletePreview = null
                origin = null
                // Touches pressed earlier but still held block the dispatch of later ones; they
                // are sent when the earlier ones release.
                while (typingTouches.firstOrNull()?.released == true) {
                    val released = typingTouches.removeAt(0)
                    if (released.accepted) dispatchTypingTouch(released)
                }
                // The most recent touch still down becomes the current interaction for drawing and
                // hints.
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

    /**
     * Mirrors the release dispatch of handleTouchEvent for one typing touch, using the gesture and
     * language captured with it.
     */
    private fun dispatchTypingTouch(touch: TypingTouch) {
        val target = touch.target
        val gesture = touch.gesture
        // Completed modes send their result; a letter tap or uppercase swipe falls through to the
        // letter branch.
        when (gesture.mode) {
            "cursor" -> action("cursor_commit", null, gesture.steps, 0f, 0f)
            "delete" -> action("delete_commit", null, gesture.steps, 0f, 0f)
            "delete_action" -> action("delete_action_commit", null, gesture.tone, 0f, 0f)
            "undo" -> action("undo", null, 0, 0f, 0f)
            "alternate" -> if (!runShortcut(target, gesture.mode, touch.english)) action(
                "alternate",
                target.hint,
                0,
                0f,
                0f
            )

            else -> when (target.name) {
                // The last two values are the touch offset from the key centre, relative to the key size.
                "letter" -> if (!(gesture.selected && runShortcut(target, gesture.mode, touch.english))) action(
                    if (touch.english) "english_letter" else "letter",
                    (if (gesture.mode == "uppercase" && gesture.selected) target.label.uppercase() else target.label),
                    gesture.tone,
                    (touch.x - target.rect.centerX()) / target.rect.width(),
                    (touch.y - target.rect.centerY()) / target.rect.height()
                )

                else -> tap(target)
            }
        }
        if (touch.tap) performClick()
    }

    /** A letter's down-swipe, or its up-swipe in English, runs the binding saved in its slot when there is one. */
    private fun runShortcut(target: Target, mode: String, english: Boolean): Boolean {
        // The slot is computed before the checks and only used when the target is a letter with a
        // saved binding.
        val slot = ShortcutAction.slot(target.label, english = english, down = mode == "alternate")
        if (target.name != "letter" || mode !in setOf("alternate", "uppercase") || slot !in shortcuts) return false
        action("shortcut", slot, 0, 0f, 0f)
        return true
    }

    /**
     * Stale targets are ignored. The segmentation menu's open and close change local state before
     * telling the host; learn toggles the accessible hint locally without an action; delete is
     * sent as backspace, and every other name as its own action with the target's data.
     */
    private fun tap(target: Target) {
        if (!current(target)) return
        when {
            // Opening the menu resets scroll and relayouts, since the menu replaces the keyboard.
            target.name == "input_segmentation_menu" -> {
                segmentationMenu = true
                resetScroll()
                requestLayout()
                invalidate()
                action("input_segmentation_menu", target.data, 0, 0f, 0f)
            }

            target.name == "input_segmentation_close" -> {
                segmentationMenu = false
                resetScroll()
                requestLayout()
                invalidate()
                action("input_segmentation_close", target.data, 0, 0f, 0f)
            }

            // Each tap toggles the hint and announces the new state.
            target.name == "learn" -> {
                learningAccessible = !learningAccessible
                invalidate()
                announceForAccessibility(if (learningAccessible) "双拼提示已显示，下一次输入收起" else "双拼提示已收起")
            }

            else -> action(if (target.name == "delete") "backspace" else target.name, target.data, 0, 0f, 0f)
        }
    }

    /**
     * Calls the base so click listeners and accessibility events still run, and always reports the
     * click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Ends animations and any open session, so no callback runs after the view is gone.
     */
    override fun onDetachedFromWindow() {
        motion.finish()
        cancelGesture()
        super.onDetachedFromWindow()
    }

    /**
     * With touch exploration on, each hover sends a hover-enter event for the target under the
     * finger and is consumed, instead of the default handling.
     */
    override fun dispatchHoverEvent(e: MotionEvent): Boolean {
        if (importantForAccessibility == IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) return false
        // Points over no target are consumed without any event.
        if (context.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true) {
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

    // Builds the accessibility description of the keyboard's virtual child nodes and handles
    // the actions that assistive services perform on them.
    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = object : AccessibilityNodeProvider() {
        // The host node lists every current target as a child, and it is scrollable when a list or
        // the strip is shown. Child nodes mirror targets by virtual id and return null once stale.
        override fun createAccessibilityNodeInfo(id: Int): AccessibilityNodeInfo? {
            if (importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) return null
            if (id == AccessibilityNodeProvider.HOST_VIEW_ID) {
                val node = AccessibilityNodeInfo.obtain(this@KeyboardView)
                onInitializeAccessibilityNodeInfo(node)
                // Scrolling is offered only where a scroll viewport exists: lists, panels and the
                // composing strip.
                if (expanded || segmentationMenu || characterPanel || panel.isEmpty() && hasComposition(snapshot)) {
                    node.contentDescription = when {
                        segmentationMenu -> "分词方案列表"
                        expanded -> "候选列表"
                        panel == "symbols" -> "符号列表"
                        panel == "emoji" -> "表情列表"
                        else -> "候选栏"
                    }
                    node.isScrollable = true
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
                }
                // Stale targets are left out, so screen readers never reach them.
                targets.filter { current(it) }.forEach { node.addChild(this@KeyboardView, it.virtualId) }
                return node
            }
            // Ids are looked up in the last drawn frame; ids of targets that are no longer drawn
            // return null.
            val target = targets.firstOrNull { it.virtualId == id } ?: return null
            if (!current(target)) return null
            val node = AccessibilityNodeInfo.obtain()
            node.setSource(this@KeyboardView, id)
            node.setParent(this@KeyboardView)
            node.packageName = context.packageName
            // Composition, headings and empty notices read as text; everything else reads as a
            // button.
            node.className = if (target.name in listOf("composition", "panel_title", "panel_empty")) {
                "android.widget.TextView"
            } else {
                "android.widget.Button"
            }
            node.contentDescription = when (target.name) {
                "return_keys", "collapse" -> "返回键盘"
                "expand" -> "展开候选"
                "composition" -> target.label.ifEmpty { "拼音编辑区" }
                "emoji_category", "symbol_category" -> "分类 ${target.label}"
                "hide" -> "收起键盘"
                "menu" -> "菜单"
                "emoji" -> "表情"
                "enter" -> if (snapshot.optString("raw").isNotEmpty()) {
                    "回车，拼音原样上屏"
                } else if (hasComposition(snapshot)) {
                    "确认已选文字"
                } else {
                    target.label
                }
                "learn" -> "双拼学习键，按住查看键位提示"
                "dismiss_paste" -> "关闭粘贴建议"
                else -> target.label
            }
            node.isVisibleToUser = true
            node.isEnabled = enabled(target)
            // A category tab is selected when it matches the active category.
            node.isSelected = target.name in setOf("emoji_category", "symbol_category") &&
                target.data == activeCategory
            node.isHeading = target.name == "panel_title"
            node.isClickable = target.name !in listOf("composition", "panel_title", "panel_empty")
            node.isFocusable = true
            if (target.name == "learn") {
                node.isSelected = learningHintVisible
            }
            if (learningHintVisible && target.name == "letter") {
                node.hintText = learningHints?.keys?.get(target.label)?.description
            }
            // Uses touch bounds rather than drawn rects, so focus outlines match what a touch
            // would hit. Screen bounds are scaled by the view's scale and offset by its position
            // on screen.
            val local = Rect()
            touchBounds(target).roundOut(local)
            node.setBoundsInParent(local)
            val location = IntArray(2)
            getLocationOnScreen(location)
            // Scaling applies to local coordinates before the screen offset is added.
            val screen = RectF(local).also { rect ->
                rect.left *= scaleX; rect.right *= scaleX
                rect.top *= scaleY; rect.bottom *= scaleY
            }
            screen.roundOut(local)
            local.offset(location[0], location[1])
            node.setBoundsInScreen(local)
            if (target.name !in listOf("composition", "panel_title", "panel_empty")) node.addAction(
                when {
                    target.name == "candidate" && target.hint == "保留后续拼音" ->
                        AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.ACTION_CLICK, "确认文字，保留后续拼音"
                        )
                    target.name == "symbols" -> AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_CLICK, "打开符号面板"
                    )
                    else -> AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK
                }
            )
            node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
            // A segment is selected when its range equals the snapshot's selection.
            if (target.name == "input_segment") {
                val selected = snapshot.optJSONObject("selection")
                val segment = JSONObject(target.data ?: "")
                val chosen = selected != null &&
                    selected.optInt("start") == segment.optInt("start") &&
                    selected.optInt("end") == segment.optInt("end")
                node.isSelected = chosen
                node.hintText = "左右拖动选择连续拼音，点击选择单段；可调整分词、重新输入或上拉修改声调"
                // Extension actions exist only while a selection is present, since they grow that
                // selection.
                if (selected != null) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        android.R.attr.state_last, "向前扩选一段"
                    ))
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        android.R.attr.state_pressed, "向后扩选一段"
                    ))
                }
                // Tone actions of a segment use ids from 16842912; tone 0 clears the tone.
                for (tone in 0..InputTones.max) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        16842912 + tone,
                        if (tone == 0) "清除此处声调" else "此处 $tone 声"
                    ))
                }
            }
            // Letters offer one action per tone, or a single one in English, plus the alternate.
            if (target.name == "letter") {
                // Tone (or upper case) actions of a letter use ids from 16842753.
                for (tone in 1..(if (english) 1 else InputTones.max)) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        16842752 + tone,
                        if (english) "大写" else "$tone 声"
                    ))
                }
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.exported, "符号 ${target.hint}"
                ))
            }
            // AI keys describe their scope, and offer full-text and selection actions only while
            // editing is possible.
            if (isAi(target.name)) {
                val scope = aiScopeLabel(displayedAiScope)
                node.hintText = if (target.name == "ai_recent") {
                    "使用${target.label}处理$scope，上拉全文，左拉选择区域，生成后预览"
                } else {
                    "点击处理$scope，上拉全文，左拉选择区域"
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    node.stateDescription = aiEntry.reason.ifEmpty { "处理$scope" }
                }
                // Without editing, the extra actions are left out, matching performAction, which
                // rejects them.
                if (aiEntry.canEdit) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        android.R.attr.panelColorForeground, "AI 处理全文"
                    ))
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        android.R.attr.panelColorBackground, "AI 选择区域"
                    ))
                }
            }
            // The recent-copy action depends on the copied plugin.
            if (target.name == "paste_suggestion" && FeaturePlugins.active(context, "copied")) {
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.yesNoPreferenceStyle, "打开最近复制"
                ))
            }
            // The phrase actions come from phraseActions, keyed by the ids from the quickPhrases
            // setter.
            if (target.name == "phrases" && FeaturePlugins.active(context, "common")) {
                node.hintText = "点击打开短语库，下拉选择前五条常用内容，松手粘贴，回拖取消"
                phraseActions.forEach { (id, phrase) -> node.addAction(
                    AccessibilityNodeInfo.AccessibilityAction(id, "粘贴常用，${phrase.label}")
                ) }
            }
            if (target.name == "mode") {
                node.hintText = if (keyLayout == KeyLayout.NUMBERS) {
                    "点击返回字母键盘，上滑依次选择中文、英文、数字"
                } else {
                    "点击切换中英文，上滑依次选择中文、英文、数字"
                }
                InputMode.entries.forEach { mode ->
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        mode.accessibilityId, "切换${mode.label}"
                    ))
                }
            }
            // Delete always offers the two delete actions, and undo only while undoAvailable is
            // set.
            if (target.name == "delete") {
                node.hintText = "点击退格，下拉撤销，上拉依次删除段落、删除全文，左拉选择删除，左边缘按住扩选，右边缘按住缩选，回起点松手取消"
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.starStyle, "删除段落"
                ))
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.tabWidgetStyle, "删除全文"
                ))
                if (undoAvailable) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        android.R.attr.scrollViewStyle, "撤销"
                    ))
                }
            }
            // One action per quick symbol, with ids counting up from a fixed base.
            if (target.name == "symbols") {
                node.hintText = "点击打开符号面板，上拉选择固定符号"
                quickSymbols.indices.forEach { index -> node.addAction(
                    AccessibilityNodeInfo.AccessibilityAction(
                        16842864 + index, "符号 ${quickSymbols[index]}"
                    )
                ) }
            }
            if (target.name == "emoji") {
                quickEmoji.indices.forEach { index -> node.addAction(
                    AccessibilityNodeInfo.AccessibilityAction(
                        16842832 + index, "表情 ${quickEmoji[index]}"
                    )
                ) }
            }
            if (target.name == "space") {
                node.hintText = "点击空格，左右滑动移动光标，边缘按住继续移动"
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.colorForeground, "光标左移"
                ))
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.colorBackground, "光标右移"
                ))
            }
            // Candidates expose the long press, and a named action that opens the same card.
            if (target.name == "candidate") {
                node.isLongClickable = true
                node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK)
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.description, "词语操作"
                ))
                node.hintText = "长按查看读音、复制或调整推荐"
            }
            return node
        }

        // Scroll actions on the host move the strip or list by 80% of the viewport. Child actions
        // need a current, enabled, interactive target and are matched by id ranges, each checked
        // against the target name, so an id used on the wrong node returns false.
        override fun performAction(id: Int, actionId: Int, args: Bundle?): Boolean {
            if (importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) return false
            if (id == AccessibilityNodeProvider.HOST_VIEW_ID &&
                (expanded || segmentationMenu || characterPanel || panel.isEmpty() && hasComposition(snapshot)) &&
                actionId in listOf(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
            ) {
                scroller.forceFinished(true)
                // With a 300 px strip, one scroll moves 240 px, clamped to the strip's range.
                if (!expanded && panel.isEmpty()) {
                    stripOffset = (stripOffset + scrollViewport.width() * 0.8f *
                        (if (actionId == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) 1 else -1)).coerceIn(0f, stripMax)
                    invalidate()
                    return true
                }
                // Other viewports scroll vertically through setContentOffset, which clamps and
                // shows the bar.
                setContentOffset(contentOffset + scrollViewport.height() * 0.8f *
                    (if (actionId == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) 1 else -1))
                return true
            }
            // Stale or vanished targets reject every action.
            val target = targets.firstOrNull { it.virtualId == id } ?: return false
            if (!current(target)) return false
            // Focus requests only send the focused event; they need no enabled state.
            if (actionId == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                event.setSource(this@KeyboardView, id)
                parent?.requestSendAccessibilityEvent(this@KeyboardView, event)
                return true
            }
            // Text-only nodes have no actions beyond focus.
            if (target.name in listOf("composition", "panel_title", "panel_empty")) return false
            if (!enabled(target)) return false
            // Ids from 33554432 up are the quick phrase actions.
            if (actionId >= 33554432) {
                // Quick phrases apply only on the idle plain keyboard with the common plugin
                // active, matching where they are offered.
                if (target.name == "phrases" && panel.isEmpty() && !expanded && !hasComposition(snapshot) &&
                    FeaturePlugins.active(context, "common")
                ) {
                    // Ids from a node built before quickPhrases changed are no longer in
                    // phraseActions and fail.
                    val phrase = phraseActions[actionId] ?: return false
                    cancelGesture()
                    action("phrase_begin", null, 0, 0f, 0f)
                    action("phrase_commit", phrase.id, 0, 0f, 0f)
                    return true
                }
                return false
            }
            // A disabled AI key still accepts a click, which reaches tap and sends its name as an
            // action.
            if (isAi(target.name) && !aiEntry.canEdit && actionId != AccessibilityNodeInfo.ACTION_CLICK) return false
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            when {
                actionId == AccessibilityNodeInfo.ACTION_CLICK -> tap(target)
                // The tone is the action id minus 16842752, so the first id of the range means
                // tone 1.
                actionId in 16842753..(InputTones.max + 16842752) -> {
                    if (target.name != "letter" || english && actionId != android.R.attr.label) return false
                    action(
                        "letter", if (english) target.label.uppercase() else target.label,
                        if (!english) actionId - 16842752 else 0, 0f, 0f
                    )
                }
                // The alternate runs a saved down-swipe shortcut when there is one, else types the
                // hint.
                actionId == android.R.attr.exported -> if (!runShortcut(target, "alternate", english)) action("alternate", target.hint, 0, 0f, 0f)
                // Only candidates have a card; both ids cancel any gesture first.
                actionId == AccessibilityNodeInfo.ACTION_LONG_CLICK || actionId == android.R.attr.description -> {
                    if (target.name != "candidate") return false
                    cancelGesture()
                    action("card", target.data, 0, 0f, 0f)
                }
                actionId == android.R.attr.state_last || actionId == android.R.attr.state_pressed -> {
                    if (target.name != "input_segment") return false
                    val selected = snapshot.optJSONObject("selection") ?: return false
                    val start = selected.getInt("start")
                    val end = selected.getInt("end")
                    // One action grows the selection to the nearest unconverted unit ending at or
                    // before its start, the other to the first one starting at or after its end.
                    val unit = if (actionId == android.R.attr.state_last) {
                        compositionLine.units.lastOrNull { it.selectedIndex < 0 && it.end <= start }
                    } else {
                        compositionLine.units.firstOrNull { it.selectedIndex < 0 && it.start >= end }
                    } ?: return false
                    action("input_segment", inputBinding(min(start, unit.start), max(end, unit.end)).toString(), 0, 0f, 0f)
                }
                // The tone sent is the offset from 16842912, where 0 clears it.
                actionId in 16842912..(InputTones.max + 16842912) -> {
                    if (target.name != "input_segment") return false
                    action("input_tone", target.data, actionId - 16842912, 0f, 0f)
                }
                actionId == android.R.attr.yesNoPreferenceStyle -> {
                    if (target.name == "paste_suggestion" && FeaturePlugins.active(context, "copied")) {
                        action("clipboard", null, 0, 0f, 0f)
                        return true
                    }
                    return false
                }
                // The mode entry whose accessibilityId equals the action id supplies the action
                // name.
                actionId in 16842816 until 16842819 -> {
                    if (target.name != "mode") return false
                    action(InputMode.entries.first { it.accessibilityId == actionId }.action, null, 0, 0f, 0f)
                }
                // The offset from 16842864 indexes the quick symbols shown in the node.
                actionId in 16842864 until 16842869 -> {
                    if (target.name != "symbols") return false
                    action("symbol_commit", quickSymbols[actionId - 16842864], 0, 0f, 0f)
                }
                // The offset from 16842832 indexes the quick emoji.
                actionId in 16842832 until 16842837 -> {
                    if (target.name != "emoji") return false
                    action("emoji_commit", quickEmoji[actionId - 16842832], 0, 0f, 0f)
                }
                // Full-text and selection AI actions pass the target's data, so the recent part
                // carries its command id.
                actionId == android.R.attr.panelColorForeground -> {
                    if (!isAi(target.name)) return false
                    action("ai_full", target.data, 0, 0f, 0f)
                }
                actionId == android.R.attr.panelColorBackground -> {
                    if (!isAi(target.name)) return false
                    action("ai_selection", target.data, 0, 0f, 0f)
                }
                // Cursor moves are not tied to a particular target name.
                actionId == android.R.attr.colorForeground -> action("cursor_left", null, 0, 0f, 0f)
                actionId == android.R.attr.colorBackground -> action("cursor_right", null, 0, 0f, 0f)
                // Undo needs both the delete key and an available undo.
                actionId == android.R.attr.scrollViewStyle -> {
                    if (target.name != "delete" || !undoAvailable) return false
                    action("undo", null, 0, 0f, 0f)
                }
                else -> {
                    // Any id not matched above is rejected here unless it is one of the two delete
                    // actions.
                    if (actionId != android.R.attr.starStyle && actionId != android.R.attr.tabWidgetStyle) return false
                    if (target.name != "delete") return false
                    // The integer sent is the action id minus 16842881.
                    action("delete_action", null, actionId - 16842881, 0f, 0f)
                }
            }
            return true
        }
    }
}
