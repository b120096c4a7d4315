package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import java.util.Locale
import org.json.JSONObject

@Suppress("LargeClass", "MagicNumber", "TooManyFunctions")
class KeyboardView @JvmOverloads constructor(context: Context) : View(context) {
    private var aiCandidate: JSONObject? = null
    private var aiId: String? = null
    private var aiRestoreAvailable: Boolean = false
    private var aiSlotAtDown: Boolean = false
    private var aiTargetPreview: AiTargetPreview? = null
    private var cursorPreview: Int? = null
    private var deletePreview: DeletePreview? = null
    private var draftToken: String? = null
    private var english: Boolean = false
    private var expanded: Boolean = false
    private var heldCandidates: List<JSONObject>? = null
    private var learningAccessible: Boolean = false
    private var learningFocused: String? = null
    private var learningHeld: Boolean = false
    private var onContentTopChanged: (() -> Unit)? = null
    private var onOperationHintChanged: ((OperationHint?) -> Unit)? = null
    private var origin: Target? = null
    private var pendingCandidateContinuation: Boolean = false
    private var pendingSnapshot: JSONObject? = null
    private var revealSelectedBoundary: Boolean = false
    private var stripOffset: Float = 0f
    private var undoAvailable: Boolean = false
    private var updateAvailable: Boolean = false
    private val paint: Paint
    private val motion: KeyboardMotion
    private val regularFont: Typeface
    private var revealComposition: Boolean = false
    private val candidateLongPress: Runnable
    private var doublePinyinScheme: JSONObject? = null
    private var learningHints: DoublePinyinHints? = null
    private var gesture: KeyGesture
    private var libraryEntryVisible: Boolean = false
    private var emojiEnabled: Boolean = false
    private val candidatePages: CandidatePages
    private var panel: String = ""
    private var aiEntry: AiEntryState
    private val horizontalEdge: HorizontalEdge
    private var horizontalStatus: String = ""
    private var horizontalValid: Boolean = false
    private var enterLabel: String = ""
    private var keyLayout: KeyLayout
    private var disabledTools: Set<String> = emptySet()
    private var status: String = ""
    private var preview: String = ""
    private var deleteActionStatus: String = ""
    private var displayedSnapshot: JSONObject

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
                OperationHint("double_learning", doublePinyinScheme?.optString("name") ?: "", "\u58f0\u6bcd\u5728\u4e0a \u00b7 \u97f5\u6bcd\u5728\u4e0b")
            }
        } else {
            null
        }
        // An explicit operation hint wins over the learning reference.
        var hint = operationHint() ?: reference
        val gestureStatus = if (horizontalValid && gesture.cancelOnRelease) {
            "\u677e\u624b\u53d6\u6d88"
        } else {
            // An explicit horizontal status takes precedence over the edge-direction text;
            // directions other than -1 and 1 give no text.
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
            // Gesture status is merged only for a live horizontal gesture that has produced some
            // status.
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
                    // With no base hint, the full status is used and gesture.mode becomes the
                    // kind.
                    OperationHint(gesture.mode, gestureStatus)
                } else {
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
     * Empty unless AI editing is allowed; a target preview's scope overrides the entry scope.
     */
    private val displayedAiScope: String get() = if (aiEntry.canEdit) aiTargetPreview?.scope ?: aiEntry.scope else ""

    fun getAiRestoreAvailable(): Boolean = aiRestoreAvailable
    fun setAiRestoreAvailable(value: Boolean) { aiRestoreAvailable = value }
    fun getEnterLabel(): String = enterLabel
    fun setEnterLabel(value: String) { enterLabel = value }
    /**
     * A fixed label replaces the configured one whenever a composition exists.
     */
    private val effectiveEnterLabel: String get() = if (hasComposition(getSnapshot())) "\u21b5" else enterLabel

    private fun clearLearningDisplay() {
        learningHeld = false; learningAccessible = false; learningFocused = null
        syncOperationHint(); invalidate()
    }

    fun getEnglish(): Boolean = english
    fun setEnglish(value: Boolean) {
        // Pending long press and learning state are reset only on an actual language switch.
        if (english != value) { removeCallbacks(candidateLongPress); clearLearningDisplay() }
        english = value
    }

    fun getKeyLayout(): KeyLayout = keyLayout
    fun setKeyLayout(value: KeyLayout) {
        // Identity comparison, so an equal but distinct layout instance still resets gesture, long
        // press and paging.
        if (keyLayout !== value) {
            if (origin != null && gesture.horizontal) cancelGesture()
            removeCallbacks(candidateLongPress); clearLearningDisplay(); motion.page()
        }
        keyLayout = value; requestLayout()
    }

    fun getExpanded(): Boolean = expanded
    fun setExpanded(value: Boolean) {
        if (expanded != value) { clearLearningDisplay(); resetScroll(); candidatePages.close(); motion.page() }
        expanded = value; requestLayout()
    }

    /**
     * The 34 offset is reserved only with no panel, no expansion and no composition.
     */
    fun getContentTop(): Int = if (panel.isEmpty() && !expanded && !hasComposition(getSnapshot())) d(34f).toInt() else 0
    fun getOnContentTopChanged(): (() -> Unit)? = onContentTopChanged
    fun setOnContentTopChanged(value: (() -> Unit)?) { onContentTopChanged = value }
    fun getDisabledTools(): Set<String> = disabledTools
    fun setDisabledTools(value: Set<String>) { disabledTools = value }
    fun getUpdateAvailable(): Boolean = updateAvailable
    fun setUpdateAvailable(value: Boolean) { updateAvailable = value }
    fun getUndoAvailable(): Boolean = undoAvailable
    fun setUndoAvailable(value: Boolean) { undoAvailable = value; syncOperationHint(); invalidate() }

    private fun isEmoji(name: String): Boolean = name in setOf("emoji", "emoji_commit", "emoji_category")

    /**
     * While candidates are held, the snapshot is parked instead of shown; only the latest one is
     * kept, so earlier parked snapshots are dropped. The gesture cancel and long-press removal
     * above still run first.
     */
    fun updateSnapshot(value: JSONObject, continueCandidates: Boolean = false) {
        // optLong yields 0 when "session" is absent, so two snapshots without a session count as
        // the same session.
        val sameSession = value.optLong("session") == getSnapshot().optLong("session")
        if (origin != null && gesture.horizontal && (!sameSession || value.optLong("revision") != getSnapshot().optLong("revision"))) cancelGesture()
        if (!sameSession || value.optLong("revision") != getSnapshot().optLong("revision")) removeCallbacks(candidateLongPress)
        if (heldCandidates != null) {
            pendingSnapshot = value; pendingCandidateContinuation = continueCandidates
            return
        }
        if (!sameSession || value.optLong("revision") != getSnapshot().optLong("revision")) {
            // Expansion survives only when the caller asks to continue, the strip is already
            // expanded, the session is unchanged and the new snapshot still has a composition.
            val keepExpanded = continueCandidates && expanded && sameSession && hasComposition(value)
            revealComposition = true; revealSelectedBoundary = keepExpanded; aiId = null; aiCandidate = null
            // setExpanded also clears the learning display and closes candidate pages, but only if
            // the expanded state actually flips.
            resetScroll(); stripOffset = 0f; setExpanded(keepExpanded); setDeletePreview(null)
        }
        candidatePages.update(value)
        displayedSnapshot = value; setSegmentationMenu(false); requestLayout(); invalidate()
    }
    /**
     * During a touch the slot decision captured at down is used, so the layout does not shift
     * mid-gesture.
     */
    private val reserveAiSlot get() = if (origin != null) aiSlotAtDown else aiEntry.canEdit || motion.aiOpacity > 0f

    /**
     * Targets carrying a session must match both the shown session and revision; a null session
     * skips that check.
     */
    private fun current(target: Target): Boolean {
        target.session?.let {
            if (it != getSnapshot().optLong("session") || target.revision != getSnapshot().optLong("revision")) return false
        }
        // && binds tighter than ||, so draft targets need a matching non-null token, no open panel
        // and no composition, while every other name passes.
        return target.name !in setOf("draft", "dismiss_draft") || draftToken != null && target.data == draftToken && panel.isEmpty() && !hasComposition(getSnapshot())
    }

    private fun enabled(target: Target): Boolean {
        if (!current(target) || (isEmoji(target.name) && !emojiEnabled) || (isAi(target.name) && !aiEntry.canEdit) || (target.name == "phrases" && !libraryEntryVisible) || (target.name == "clipboard" && !FeaturePlugins.active(context, "copied"))) return false
        // Disabled tools are only consulted while the menu or edit panel is open.
        return panel !in setOf("menu", "edit") || target.name !in disabledTools
    }

    fun getStatus(): String = status
    fun setStatus(value: String) { status = value }
    fun getPreview(): String = preview

    fun setPreview(value: String) { preview = value; syncOperationHint() }
    fun getDeletePreview(): DeletePreview? = deletePreview
    fun setDeletePreview(value: DeletePreview?) { deletePreview = value; syncOperationHint() }
    fun getDeleteActionStatus(): String = deleteActionStatus
    fun setDeleteActionStatus(value: String) { deleteActionStatus = value }
    fun getCursorPreview(): Int? = cursorPreview
    fun setCursorPreview(value: Int?) { cursorPreview = value; syncOperationHint() }

    fun getAiId(): String? = aiId
    fun setAiId(value: String?) { aiId = value }
    fun getAiCandidate(): JSONObject? = aiCandidate
    fun setAiCandidate(value: JSONObject?) { aiCandidate = value }
    fun getDraftToken(): String? = draftToken

    /**
     * Redraw is skipped when the token is unchanged.
     */
    fun setDraftToken(value: String?) { if (draftToken == value) return; draftToken = value; invalidate() }
    fun getSnapshot(): JSONObject = displayedSnapshot
    fun setSnapshot(value: JSONObject) = updateSnapshot(value, false)
    /**
     * Width takes the spec size whatever its mode; height is fixed at 329 plus selectionExtra.
     */
    override fun onMeasure(w: Int, h: Int) { setMeasuredDimension(MeasureSpec.getSize(w), d(329f + selectionExtra).toInt()) }
    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, color: Int = ink, center: Boolean = false) {
        // The emoji typeface is used only when emoji are enabled and the text is one catalog entry
        // or the single listed character.
        paint.color = color; paint.textSize = d(size); paint.typeface = if (emojiEnabled && (value == "\u263a" || emojiCatalog.entries.contains(value))) emojiCatalog.typeface else regularFont; paint.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        canvas.drawText(value, x, y, paint)
    }
}
