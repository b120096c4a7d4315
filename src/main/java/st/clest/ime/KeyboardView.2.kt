package st.clest.ime

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View

class KeyboardView(
  context: Context,
  private val action: (kind: String, text: String?, from: Int, x: Float, y: Float) -> Unit,
) : View(context) {
  companion object {
    private const val HORIZONTAL_TICK_MS = 24L
  }

  internal var onInteractionStarted: (() -> Unit)? = null

  // Reveals the AI hint only while the AI key is still held and has not been dragged.
  private val revealAiHint = Runnable {
    if (isAi(origin?.name) && !cancelled && !gesture.dragged) {
      aiHintReady = true
      syncOperationHint()
    }
  }
  private val horizontalTick =
    object : Runnable {
      override fun run() {
        // Cleared first so the scheduleHorizontalTick call below can queue the next tick.
        horizontalTickPending = false
        if (
          origin == null ||
            cancelled ||
            overlappingTyping ||
            !gesture.horizontal ||
            !horizontalValid ||
            horizontalStatus.isNotEmpty() ||
            horizontalEdge.direction == 0
        ) {
          return
        }
        info.performHapticFeedback(
          HapticFeedbackConstants.SEGMENT_TICK,
          HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING,
        )
        action("horizontal_tick", null, horizontalEdge.direction, width / 2f, height / 2f)
        // Repeats at the edge's own delay until one of the conditions above fails.
        scheduleHorizontalTick(horizontalEdge.delay)
      }
    }
  private val horizontalEdge = HorizontalEdge(HORIZONTAL_TICK_MS)
  private val motion = KeyboardMotion(context)
  private var gesture = KeyGesture()
  private var origin: Target? = null
  private var cancelled = false
  private var overlappingTyping = false
  private var scrollDragging = false
  private var aiEntry = AiEntryState.Hidden
  private var aiHintReady = false
  var cursorContext: String = ""
    set(value) {
      field = value
      syncOperationHint()
    }
  private var cursorPreview: Int? = null
  var aiTargetPreview: AiTargetPreview? = null
    set(value) {
      val previous = field
      // Scope is compared before the new value is stored, so an equal scope does not trigger
      // targetChanged.
      if (previous?.scope != value?.scope) motion.targetChanged()
      field = value
      syncOperationHint()
      invalidate()
    }
  private var deletePreview: DeletePreview? = null
  private var fixedEmoji: List<String> = emptyList()
  private var fixedSymbols: List<String> = emptyList()
  private var fixedPhrases: List<QuickPhrase> = emptyList()
  private var preview = ""
  private var deleteActionStatus = ""
  private var horizontalStatus = ""
  private var horizontalValid = true
  private var horizontalTickPending = false
  internal var onOperationHintChanged: ((OperationHint) -> Unit)? = null

  fun setAiEntry(value: AiEntryState) {
    // Setting an equal state does nothing.
    if (aiEntry == value) return
    val previous = aiEntry
    aiEntry = value
    // Motion is told only when editability flips; the second argument is false only for the
    // private-input reason.
    if (previous.canEdit != value.canEdit) {
      motion.aiVisibility(value.canEdit, value.reason != "隐私输入")
    }
    // A held AI key loses its gesture once editing is no longer allowed.
    if (!value.canEdit && isAi(origin?.name)) cancelGesture()
    // While a target preview exists, its own setter reports scope changes instead.
    if (previous.scope != value.scope && aiTargetPreview == null) motion.targetChanged()
    invalidate()
  }

  private fun cancelHorizontalTick() {
    removeCallbacks(horizontalTick)
    horizontalTickPending = false
  }

  private fun scheduleHorizontalTick(delay: Long = HORIZONTAL_TICK_MS) {
    // The pending flag keeps at most one tick queued; the conditions match the early return in
    // horizontalTick.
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
      // postDelayed returns false when the callback can't be queued, so the pending flag then
      // stays false and a later call may try again.
      horizontalTickPending = postDelayed(horizontalTick, delay)
    }
  }

  internal fun horizontalResult(actual: Int, status: String = "", valid: Boolean = true) {
    if (!gesture.horizontal) return
    // Passes only the difference between the reported count and gesture.steps.
    gesture.advanceHorizontal(actual - gesture.steps)
    horizontalStatus =
      status.ifEmpty {
        // An empty status becomes the back-at-start message when a range selection is valid, has
        // zero steps and the gesture is not at its origin.
        if (valid && gesture.rangeSelection && gesture.steps == 0 && !gesture.atOrigin) {
          "已回到起始范围"
        } else {
          ""
        }
      }
    horizontalValid = valid
    // An invalid result or any status stops edge ticking, and the tick stays stopped while the
    // status is non-empty.
    if (!valid || horizontalStatus.isNotEmpty()) {
      cancelHorizontalTick()
      horizontalEdge.stop()
    }
  }

  private fun stopHorizontal() {
    cancelHorizontalTick()
    horizontalEdge.stop()
    horizontalStatus = ""
    horizontalValid = true
  }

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
      // Both ends are clamped to the raw text and the end never falls below the start, so a
      // reversed or out-of-range span yields "". With a raw length of 5, (-2, 9) renders all 5
      // units and (4, 1) renders none.
      for (index in from.coerceIn(0, raw.length) until to.coerceIn(from.coerceIn(0, raw.length), raw.length)) {
        append(raw[index])
        val tone = units?.optJSONObject(index)?.optInt("tone", 0) ?: 0
        // Index 0 of the array is never used because tone must be 1..5, and a missing unit or tone
        // adds no mark.
        if (tone in 1..5) append(arrayOf("", "¹", "²", "³", "⁴", "⁵")[tone])
      }
    }
  }

  private fun clearAiHintDelay() {
    removeCallbacks(revealAiHint)
    aiHintReady = false
  }

  private fun operationHint(): OperationHint? {
    val key = origin ?: return null
    if (cancelled || scrollDragging) return null
    if (isAi(key.name)) {
      // An AI drag with no action shows nothing, and an idle press waits for revealAiHint.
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
    // Only tone mode shows a hint before any drag.
    if ((!gesture.dragged && gesture.mode != "tone") || gesture.mode.isEmpty()) return null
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
        actions = DeleteActions.labels,
        selectedIndex = gesture.tone - 1,
        available = preview?.available == true,
        status = deleteActionStatus.ifEmpty {
          "${DeleteActions.labels[gesture.tone - 1]} · $count"
        },
      )
    }
    val mode = if (gesture.mode == "alternate") "symbol" else if (gesture.mode == "symbol_pick") "symbol" else if (gesture.mode == "emoji_pick") "emoji" else gesture.mode
    val projectedSelection =
      gesture.mode in setOf("tone", "emoji_pick", "symbol_pick", "layout", "phrase_pick")
    if (!gesture.hasAction && (!projectedSelection || gesture.activated || gesture.atOrigin)) {
      return null
    }
    return when (gesture.mode) {
      "cursor" -> {
        val moved = cursorPreview != null
        // With no caret preview and no context, the hint falls back to the preview text or the
        // unsupported message.
        if (!moved && cursorContext.isEmpty()) {
          val message = preview.ifEmpty { "当前输入框暂不支持拖动光标" }
          return OperationHint("cursor", message)
        }
        val title = ""
        val caretText = cursorPreview?.let { caret ->
          HintText.cursor(displayUnits(0, caret), displayUnits(caret, snapshot.optString("raw").length))
        } ?: cursorContext
        OperationHint("cursor", title, caretText, status = preview)
      }
      "clipboard" -> OperationHint("clipboard", "最近复制")
      "delete" -> {
        val preview = deletePreview ?: return null
        if (!preview.available) {
          val message = "当前输入框暂不支持拖动删除"
          return OperationHint("delete", message, status = message)
        }
        // A non-negative compositionStart means composing letters are deleted after the selected
        // text.
        val composing = preview.compositionStart >= 0
        val selected =
          if (composing) {
              preview.selectedText +
                displayUnits(preview.compositionStart, preview.compositionEnd)
            } else {
              preview.selectedText
            }
        if (selected.isEmpty()) return OperationHint("delete", "没有可删除的内容")
        val units =
          if (composing) {
              listOfNotNull(
                preview.selectedText.takeIf(String::isNotEmpty)?.let { "${HintText.count(it)} 字" },
                (preview.compositionEnd - preview.compositionStart).takeIf { it > 0 }?.let { "$it 个字母" },
              ).joinToString("、")
            } else {
              if (preview.masked) "" else "${HintText.count(selected)} 字"
            }
        OperationHint("delete", "删除", detail = units, available = true, status =
          listOf("删除", units).filter(String::isNotEmpty).joinToString(" "))
      }
      "expand" -> OperationHint("expand", "展开候选", status = "松手展开候选")
      "emoji_pick", "symbol_pick" -> {
        val symbols =
          if (mode == "emoji") fixedEmoji else fixedSymbols
        val title = if (mode == "emoji") "表情" else "符号"
        OperationHint(
          mode,
          "",
          actions = symbols,
          selectedIndex = gesture.tone - 1,
          status = if (gesture.tone > 0) "$title ${symbols[gesture.tone - 1]} · 松手输入" else "选择$title",
        )
      }
      "phrase_pick" -> {
        // getOrNull lets a tone of 0 fall through to the pick prompt.
        val phrase = fixedPhrases.getOrNull(gesture.tone - 1)
        OperationHint(
          "phrase",
          "常用",
          actions = fixedPhrases.map { it.label },
          selectedIndex = gesture.tone - 1,
          status = if (phrase != null) {
            "${gesture.tone}/${fixedPhrases.size} · ${phrase.label} · 松手粘贴"
          } else {
            "下拉选择常用内容"
          },
        )
      }
      "layout" -> {
        val option = InputMode.entries.getOrNull(gesture.tone - 1)
        OperationHint(
          "layout",
          "",
          actions = InputMode.labels,
          selectedIndex = gesture.tone - 1,
          status = option?.let { "${it.label} · 松手切换" } ?: "选择输入模式",
        )
      }
      "tone" -> {
        val tones = InputTones.marks
        OperationHint(
          "tone",
          "声调",
          actions = tones,
          selectedIndex = gesture.tone - 1,
          status = if (gesture.tone == 0) "选择声调" else "${gesture.tone} 声".let { tone ->
            if (key.name == "input_segment") "${key.label} · $tone · 松手修改" else "${key.label} · $tone · 松手输入"
          },
        )
      }
      "uppercase" -> null
      "alternate" -> null
      else -> null
    }
  }
}
