package st.clest.ime

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller
import kotlin.math.abs
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class KeyboardView(
  context: Context,
  private val action: (String, String?, Int, Float, Float) -> Unit,
) : View(context) {
  private var panel = ""
  private var english = false
  private var fixedEnglish = false
  private var learningFocused: String? = null
  private var aiEntry = AiEntryState("hidden", false, false, false, "选择区域", "charge", -1, "secondary")
  private var quickPhrases: List<QuickPhrase> = emptyList()
  private var quickEmoji: List<String> = emptyList()
  private var onInteractionStarted: (() -> Unit)? = null
  private var fixedEmoji: List<String> = emptyList()
  private var fixedPhrases: List<QuickPhrase> = emptyList()
  private var fixedSymbols: List<String> = emptyList()
  private var origin: Target? = null
  private var downRevision = 0L
  private var downSession = 0L
  private val compositionViewport = RectF()
  private var compositionOffset = 0f
  private var compositionTouch = false
  private var compositionDragging = false
  private var compositionSelecting = false
  private var compositionSelectionAnchor: IntRange? = null
  private var compositionSelectionPreview: IntRange? = null
  private var compositionStartOffset = 0f
  private var compositionPressOffset: Float? = null
  private var cancelled = false
  private var interactionPointer = MotionEvent.INVALID_POINTER_ID
  private val candidateLongPress = Runnable {
    if (pending.contains(origin?.name)) action("candidate_strip", "pending", 0, 0f, 0f)
  }
  private val density = resources.displayMetrics.density
  private lateinit var gesture: KeyGesture
  private val revealAiHint = Runnable { invalidate() }
  private var aiSlotAtDown = false
  private var aiWidthAtDown = 0f
  private var recentAiAtDown: AiCommand? = null
  private var drawnRecentAiCommand: AiCommand? = null
  private var drawnAiWidth = 0f
  private var contentMax = 0f
  private var contentOffset = 0f
  private var startOffset = 0f
  private var stripMax = 0f
  private var stripOffset = 0f
  private var startStripOffset = 0f
  private var stripDirection = 0
  private var stripTouch = false
  private var scrollTouch = false
  private var scrollDragging = false
  private var flingHorizontal = false
  private var expanded = false
  private var overlappingTyping = false
  private var downX = 0f
  private var downY = 0f
  private var downRawX = 0f
  private var downRawY = 0f
  private var heldCandidates: List<JSONObject> = emptyList()
  private var pendingSnapshot: JSONObject? = null
  private var velocity: VelocityTracker? = null
  private val motion = KeyboardMotion(this)
  private val typingTouches = mutableListOf<TypingTouch>()
  private val scrollViewport = RectF()
  private val scroller = OverScroller(context)

  /**
   * Routes a touch event either to the active typing touches or to the press, scroll, strip and
   * release handling of a single interaction.
   */
  private fun handleTouchEvent(e: MotionEvent, actionMasked: Int, actionIndex: Int, primary: Int): Boolean =
    if (actionMasked != MotionEvent.ACTION_DOWN && typingTouches.isNotEmpty()) onTypingTouchEvent(e, actionMasked, actionIndex)
    else when (actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        stopHorizontal()
        removeCallbacks(candidateLongPress)
        // Typing touches left from an earlier interaction are cancelled before this one takes
        // over.
        if (typingTouches.isNotEmpty()) cancelGesture()
        clearAiHintDelay()
        onInteractionStarted?.invoke()
        motion.interruptForTouch()
        aiSlotAtDown = aiEntry.canEdit
        recentAiAtDown = drawnRecentAiCommand
        aiWidthAtDown = drawnAiWidth
        interactionPointer = e.getPointerId(primary)
        origin = targetAt(e.getX(primary), e.getY(primary))
        compositionTouch = origin?.name in setOf(
          "input_segment",
          "input_end",
          "input_reopen",
        ) && compositionViewport.contains(e.getX(primary), e.getY(primary))
        compositionDragging = false
        compositionSelecting = false
        compositionSelectionPreview = null
        // The anchor uses an exclusive end, so a segment with start 2 and end 5 becomes 2..4. The
        // release path adds one to last to get the end back.
        compositionSelectionAnchor = origin?.takeIf { it.name == "input_segment" }?.data?.let {
          JSONObject(it).let { item -> item.getInt("start") until item.getInt("end") }
        }
        compositionStartOffset = compositionOffset
        if (origin?.name == "candidate") {
          // A candidate is selectable only when it ends before the raw input does, so it consumes
          // part of the text. The composition scroll is saved and reset to show the start.
          val selectable = candidateItems().any {
            it.optString("id") == origin?.data && it.optInt("end") < snapshot.optString("raw").length
          }
          if (selectable) {
            compositionPressOffset = compositionOffset
            compositionOffset = 0f
          }
        }
        // Disabled targets are dropped only after the composition flags and anchor have been taken
        // from them.
        if (origin?.let(::enabled) == false) origin = null
        downRevision = snapshot.optLong("revision")
        downSession = snapshot.optLong("session")
        scrollTouch = (expanded || characterPanel || segmentationMenu) &&
          scrollViewport.contains(e.getX(primary), e.getY(primary))
        stripTouch = !expanded && panel.isEmpty() && hasComposition(snapshot) &&
          scrollViewport.contains(e.getX(primary), e.getY(primary))
        // Candidates are held for the drag so the list being scrolled does not change under the
        // finger.
        if (stripTouch || scrollTouch && expanded) heldCandidates = candidateItems().toList()
        // A touch that lands while the scroller is still moving counts as a drag from the start,
        // so stopping a fling never also taps the item under the finger. This must be read before
        // forceFinished below clears it.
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
        // The quick lists are frozen at touch-down. The 1-based tone picked during the gesture
        // then indexes the same items at release, even if the lists change meanwhile.
        fixedEnglish = english
        fixedEmoji = quickEmoji.toList()
        fixedSymbols = quickSymbols.toList()
        fixedPhrases = if (
          origin?.name == "phrases" && FeaturePlugins.active(context, "common")
        ) quickPhrases.toList() else emptyList()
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
        setDeletePreview(null)
        setCursorContext("")
        cancelled = false
        if (origin?.name == "phrases" && fixedPhrases.isNotEmpty()) {
          action("phrase_begin", null, 0, 0f, 0f)
        }
        if (learningHintVisible && origin?.name == "letter") {
          learningFocused = origin?.label
        }
        if (typingKey(origin)) {
          overlappingTyping = false
          typingTouches += TypingTouch(
            pointer = e.getPointerId(primary),
            target = origin!!,
            english = fixedEnglish,
            downX = downX,
            downY = downY,
            downRawX = downRawX,
            downRawY = downRawY,
            gesture = gesture,
          )
        }
        origin?.let { motion.press(it.virtualId) }
        // These targets skip the down haptic and get it at release instead, only when they
        // actually act.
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
        if (origin?.name.isAi()) {
          action("ai_begin", origin?.data, 0, 0f, 0f)
          // The AI hint appears only after the finger has stayed down for 180 ms. Releasing
          // earlier clears the delay.
          postDelayed(revealAiHint, 180L)
        }
        syncOperationHint()
        if ((origin?.name ?: "") == "candidate" && !scrollDragging) {
          // The long press is armed only for a candidate that is not already being scrolled.
          postDelayed(candidateLongPress, ViewConfiguration.getLongPressTimeout().toLong())
        }
        // The parent is kept from stealing the gesture until release.
        parent?.requestDisallowInterceptTouchEvent(true)
        invalidate()
        true
      }
      MotionEvent.ACTION_MOVE -> {
        updateGesture(e, primary)
        true
      }
      // When no typing touch is active, a second finger aborts the interaction.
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
        // The fling path returns early, so a drag never reaches the tap and commit handling below.
        if ((scrollTouch || stripTouch) && scrollDragging) {
          velocity?.computeCurrentVelocity(1000, ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat())
          val horizontal = stripTouch && stripDirection == 1
          // Velocity is in pixels per second, capped at the system maximum. It is negated because
          // the offset grows opposite to the finger, so a leftward swipe scrolls the strip
          // forward.
          val fling = -(if (horizontal) velocity?.xVelocity ?: 0f else velocity?.yVelocity ?: 0f)
          flingHorizontal = horizontal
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
        val canTap = gesture.canTap
        val upAction = (canTap || gesture.hasAction) && !gesture.cancelOnRelease
        // The release animation plays only when the release will act.
        if (pressedOrigin != null && !cancelled && !scrollDragging && upAction) {
          motion.release(pressedOrigin.virtualId)
        }
        origin = null
        setPreview("")
        setDeletePreview(null)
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
        releaseCandidates()
        if (!cancelled && compositionSelected && selectionPreview != null && !staleAux) {
          val current = snapshot.optJSONObject("selection")
          // No action is sent when the previewed range already equals the current selection.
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
        if (!cancelled && !compositionDragging && pressedOrigin != null && !staleAux) {
          // A gesture that ends without an action still tells the owner, so the phrase, AI, delete
          // or cursor previews it started are closed.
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
              if (pressedOrigin.name in setOf("candidate", "expand", "emoji_commit", "symbol_commit")) {
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
              }
              when {
                gesture.mode == "alternate" && gesture.selected ->
                  action("alternate", pressedOrigin.hint, 0, 0f, 0f)
                pressedOrigin.name == "input_segment" && gesture.mode == "tone" ->
                  action("input_tone", pressedOrigin.data, gesture.tone, 0f, 0f)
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
                pressedOrigin.name == "candidate_strip" -> Unit
                else -> tap(pressedOrigin)
              }
            }
          }
          // performClick keeps accessibility click handling in step with taps.
          if (canTap) performClick()
        }
        // The phrase list is cleared so the next down starts from its own snapshot.
        fixedPhrases = emptyList()
        true
      }
      else -> true
    }
}
