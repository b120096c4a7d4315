package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

class KeyboardView(context: Context) : View(context) {
    private val paint = Paint().apply { isAntiAlias = true; isSubpixelText = true; isLinearText = true }
    private val motion = KeyboardMotion()
    private val regularFont = Typeface.DEFAULT
    private var keyLayout = KeyLayout.LETTERS
    private var targets = mutableListOf<Target>()
    private val virtualIds = mutableMapOf<String, Int>()
    private var accessibilitySignature: String? = null
    private var candidateStartedNanos = 0L
    private var panel = ""
    private var expanded = false
    private var status = ""
    var emojiEnabled = false
    var libraryEntryVisible = false
    private var aiEntry = AiEntryState()
    private var aiRestoreAvailable = false
    private var aiWidthAtDown = 0f
    private var recentAiAtDown: AiCommand? = null
    private var recentAiCommand: AiCommand? = null
    private var origin: Target? = null
    private var draftToken: String? = null
    private var pasteToken: String? = null
    private var cursorPreview: Int? = null
    private var drawnAiWidth = 0f
    private var drawnRecentAiCommand: AiCommand? = null
    private val scrollViewport = RectF()

    private fun drawAiRegion(c: Canvas, right: Float, height: Float, top: Float): Float {
        // With no AI slot reserved, the drawn width and command are cleared so nothing stale stays
        // hit-testable, and the full right edge goes back to the caller.
        if (!reserveAiSlot) { drawnAiWidth = 0f; drawnRecentAiCommand = null; return right }
        // While a gesture is in progress, the command captured at touch-down is kept.
        val recent = (if (origin == null) recentAiCommand else recentAiAtDown)
        paint.typeface = regularFont
        paint.textSize = d(13f)
        // Width (in dp) kept free for whatever the status box shows: 100 for a draft, 74 for a
        // paste suggestion, 56 otherwise.
        val restoredWidth = if (draftToken == null && pasteToken == null) 56f else if (draftToken != null) 100f else 74f
        // The recent-command part is capped at 88dp and by what remains after the tools, the 100dp
        // AI face and that reservation.
        val maxAssistWidth = minOf(d(88f), right - d(toolsWidth + 100f + restoredWidth))
        // Below 40dp the recent command is dropped. Otherwise it gets its text width plus 24dp,
        // kept between 44dp and the cap. For example, a 30dp name gives 54dp, so the region is
        // 154dp.
        val assistWidth = if (recent == null || maxAssistWidth < d(40f)) 0f else {
            val minAssistWidth = minOf(d(44f), maxAssistWidth)
            (paint.measureText(recent.name) + d(24f)).coerceIn(minAssistWidth, maxAssistWidth)
        }
        val targetWidth = d(100f) + assistWidth
        // A positive width captured at touch-down wins while a finger is down, so the targets
        // don't shift under it mid-gesture.
        val width = if (origin == null || aiWidthAtDown <= 0f) targetWidth else {
            // Geometry belongs to the whole gesture, not just its release frame.
            aiWidthAtDown
        }
        drawnAiWidth = width
        // The recent command only counts as drawn when the region is wider than the bare 100dp
        // face.
        drawnRecentAiCommand = recent?.takeIf { width > d(100f) }
        val left = right - width
        val separator = left + d(100f)
        val button = RectF(left, top, right, top + height)
        val scope = aiScopeLabel(displayedAiScope)
        val mainTarget = identify(Target("ai_edit", "AI 修改", RectF(left, top, separator, top + height), hint = aiEntry.reason.ifEmpty { scope }))
        val recentTarget = recent?.takeIf { width > d(100f) }?.let {
            identify(Target("ai_recent", it.name, RectF(separator, top, right, top + height), it.id, "最近使用 · $scope"))
        }
        // The parts are drawn even when editing is unavailable, but only become touch targets when
        // it is.
        if (aiEntry.canEdit) { targets.add(mainTarget); if (recentTarget != null) targets.add(recentTarget) }
        // Returns the same left edge even when fully faded, so the layout doesn't jump as opacity
        // changes.
        if (motion.aiOpacity <= 0f) return left
        // One alpha layer fades the groove, highlights and labels together. It is restored at the
        // end.
        val save = c.saveLayerAlpha(button, (255f * motion.aiOpacity).toInt())
        val active = aiEntry.canEdit
        val groove = RectF(left + d(4f), button.centerY() - d(14f), right - d(4f), button.centerY() + d(14f))
        paint.color = faceColor(active); c.drawRoundRect(groove, d(14f), d(14f), paint)
        listOfNotNull(mainTarget, recentTarget).forEach { part ->
            val approval = if (origin?.virtualId == part.virtualId) motion.pressAmount(part.virtualId)
            else if (motion.releasedId == part.virtualId) motion.release else 0f
            if (approval > 0f) {
                // The groove is shared, so the press tint is clipped to the pressed part's half.
                val clip = c.save(); c.clipRect(part.rect)
                paint.color = blend(faceColor(active), palette.accent, approval * 0.10f)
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
            // This resets size and typeface so the centring measurement matches the size drawn
            // next.
            paint.typeface = regularFont; paint.textSize = d(13f)
            text(c, label, it.rect.centerX() - paint.measureText(label) / 2f, button.centerY() + d(4.5f), 13f, blend(faceColor(active), accent, 0.6f + motion.targetReveal * 0.4f))
        }
        c.restoreToCount(save)
        return left
    }

    private fun faceColor(active: Boolean) = blend(bg, palette.highlight, if (active) 0.52f else 0.20f)

    private fun toolbarAction(c: Canvas, name: String, label: String, rect: RectF, icon: String = name, iconSize: Float = 19f) {
        val target = identify(Target(name, label, rect))
        targets.add(target)
        val approval = if (origin?.virtualId == target.virtualId) motion.pressAmount(target.virtualId)
        else if (motion.releasedId == target.virtualId) motion.release else 0f
        if (approval > 0f) {
            val faceRadius = d(16f)
            paint.color = blend(bg, palette.highlight, approval)
            c.drawCircle(rect.centerX(), rect.centerY(), faceRadius, paint)
        }
        UiStyle.icon(c, icon, rect.centerX(), rect.centerY(), d(iconSize), palette.muted)
    }

    private fun drawContents(c: Canvas) {
        // Targets are rebuilt on every frame. Every branch below ends in finishDraw so ids and
        // accessibility follow what was actually drawn.
        targets.clear()
        if (segmentationMenu) { drawSegmentationMenu(c); finishDraw(); return }
        if (expanded || panel.isNotEmpty()) {
            if (expanded) drawCandidatePanel(c)
            else if (characterPanel) drawCharacterPanel(c) else drawFullMenu(c)
            finishDraw(); return
        }
        scrollViewport.setEmpty()
        val w = width.toFloat()
        val raw = snapshot.optString("raw")
        val hasComposition = hasComposition(snapshot)
        val toolButtonTop = if (!hasComposition) d(34f) else 0f
        val toolbarHeight = if (!hasComposition) d(48f) else d(32f)
        // The AI region is laid out first because its left edge bounds the status box and
        // composition area.
        val actionWidth = if (!hasComposition) drawAiRegion(c, w, toolbarHeight, toolButtonTop) else w
        val compositionWidth = actionWidth - d(4f)
        val units = snapshot.optJSONArray("units")
        val composition = if (raw.isEmpty()) snapshot.optString("selected_text").ifEmpty { status }.toString()
        else buildString {
            // A preview cursor overrides the snapshot's. The marker goes before the character at
            // the cursor only when the cursor is inside the text and nothing is selected, so a
            // cursor at the end adds none.
            val cursor = cursorPreview ?: snapshot.optInt("cursor", raw.length)
            for (i in raw.indices) {
                if (i == cursor && cursor < raw.length && snapshot.optJSONObject("selection") == null) append('│')
                append(raw[i])
                val tone = units?.optJSONObject(i)?.optInt("tone", 0) ?: 0
                // Tones 1 to 5 become superscript digits, and 0 adds nothing.
                if (tone > 0) append(arrayOf("", "¹", "²", "³", "⁴", "⁵")[tone])
            }
        }
        // org.json's optString turns a JSON null into the text "null", hence the explicit isNull
        // check.
        val reason = snapshot.optString("reason").takeIf { snapshot.optBoolean("has_tones") && !snapshot.isNull("reason") && it.isNotEmpty() }
        if (hasComposition) drawComposition(c, RectF(d(toolsWidth), 0f, compositionWidth, d(32f)))
        if (!hasComposition) {
            val box = RectF(d(toolsWidth + 4f), toolButtonTop, actionWidth - d(6f), d(82f))
            if (aiRestoreAvailable) {
                add(c, "ai_restore", "恢复原文", box.left, box.top, box.right, box.bottom)
            } else if (draftToken != null && box.width() >= d(64f)) {
                val close = d(28f)
                val groupRight = minOf(box.right, box.left + d(96f))
                val restore = identify(Target("draft", "恢复草稿", RectF(box.left, box.top, groupRight - close, box.bottom), draftToken))
                val dismiss = identify(Target("dismiss_draft", "丢弃草稿", RectF(groupRight - close, box.top, groupRight, box.bottom), draftToken))
                targets.add(restore); targets.add(dismiss)
                listOf(restore, dismiss).forEach { part ->
                    val approval = if (origin?.virtualId == part.virtualId) motion.pressAmount(part.virtualId)
                    else if (motion.releasedId == part.virtualId) motion.release else 0f
                    if (approval > 0f) {
                        paint.color = blend(bg, palette.highlight, approval)
                        val face = RectF(part.rect)
                        face.inset(0f, d(9f))
                        c.drawRoundRect(face, d(6f), d(6f), paint)
                    }
                }
                // Below 60dp the restore label is shortened.
                val restoreLabel = if (restore.rect.width() >= d(60f)) "恢复草稿" else "恢复"
                text(c, restoreLabel, restore.rect.left + d(4f), box.centerY() + d(4.5f), 13f, green)
                UiStyle.icon(c, "dismiss_paste", dismiss.rect.centerX(), box.centerY(), d(15f), palette.muted)
            } else if (pasteToken != null && box.width() >= d(64f)) {
                // At 92dp or more, the word appears beside the paste icon. Narrower boxes show
                // only a centred icon.
                val wide = box.width() >= d(92f)
                val paste = identify(Target("paste_suggestion", "粘贴刚复制的内容", RectF(box.left, box.top, box.right - d(28f), box.bottom), pasteToken))
                targets.add(paste)
                UiStyle.icon(c, "paste", if (wide) box.left + d(12f) else paste.rect.centerX(), box.centerY(), d(18f), green)
                if (wide) text(c, "粘贴", box.left + d(28f), box.centerY() + d(4.5f), 13f, green)
                val close = identify(Target("dismiss_paste", "×", RectF(box.right - d(28f), box.top, box.right, box.bottom), pasteToken))
                targets.add(close)
                UiStyle.icon(c, "dismiss_paste", close.rect.centerX(), box.centerY(), d(15f), palette.muted)
            } else {
                text(c, fitLabel(status, box.width(), 12f), box.left, box.centerY() + d(4f), 12f, palette.muted)
            }
        }
        val compose = RectF(d(toolsWidth), toolButtonTop, compositionWidth, toolButtonTop + toolbarHeight)
        // The composition target is always registered, even when it only shows status or selected
        // text.
        targets.add(identify(Target("composition", composition, compose)))
        toolbarAction(c, "hide", "收起键盘", RectF(0f, toolButtonTop, d(40f), toolButtonTop + toolbarHeight))
        if (!hasComposition) {
            toolbarAction(c, "menu", "菜单", RectF(d(40f), toolButtonTop, d(80f), toolButtonTop + toolbarHeight))
            if (libraryEntryVisible) toolbarAction(c, "phrases", "短语库", RectF(d(80f), toolButtonTop, d(120f), toolButtonTop + toolbarHeight), "phrases")
        }
        if (selectionExtra > 0f) drawSegmentationControls(c, d(32f))
        if (raw.isNotEmpty()) {
            scrollViewport.set(0f, d(32f + selectionExtra), w - d(40f), d(keyTop))
            drawCandidates(c, false)
            add(c, "expand", "更多", w - d(40f), d(32f + selectionExtra), w, d(keyTop))
        }
        val keyboardMotion = beginContentMotion(c, d(keyTop))
        when (keyLayout) {
            KeyLayout.LETTERS -> { drawLetters(c, w); drawBottom(c, w) }
            KeyLayout.NUMBERS -> drawNumbers(c, w)
        }
        c.restoreToCount(keyboardMotion)
        finishDraw()
    }

    private fun finishDraw() {
        rebuildKeyTouchBounds()
        // Forget virtual ids whose targets were not drawn this frame.
        val live = targets.map { it.virtualId }.toSet()
        virtualIds.values.removeIf { it !in live }
        // Touch bounds and the learning hint are part of the signature, so the subtree-changed
        // event only fires when something an accessibility service sees has changed.
        val signature = "${learningHintVisible}:" + targets.joinToString("|") {
            "${it.virtualId}:${it.name}:${it.label}:${it.data}:${it.hint}:${touchBounds(it)}"
        }
        if (signature != accessibilitySignature) {
            accessibilitySignature = signature
            // Posted so the event goes out after drawing. Enablement and attachment are checked
            // when it actually runs.
            post {
                val running = context.getSystemService(AccessibilityManager::class.java)
                if (!running.isEnabled || !isAttachedToWindow) return@post
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).also {
                    it.contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
                    it.setSource(this); sendAccessibilityEventUnchecked(it)
                }
            }
        }
        // The latency is recorded once in milliseconds, then cleared so later frames don't count
        // again.
        if (candidateStartedNanos > 0L) { InteractionMetrics.record((SystemClock.elapsedRealtimeNanos() - candidateStartedNanos) / 1_000_000.0); candidateStartedNanos = 0L }
    }

    /**
     * Typeface and size are set while the argument is evaluated, before measuring.
     */
    private fun measureLabel(value: String, size: Float) = paint.measureText(value.also { paint.typeface = regularFont; paint.textSize = d(size) })

    /**
     * Ellipsizing uses a copy so the shared paint keeps its settings, and a negative width is
     * clamped to 0.
     */
    private fun fitLabel(value: String, maxWidth: Float, size: Float) = TextUtils.ellipsize(value, TextPaint(paint).apply { textSize = d(size); typeface = regularFont }, maxWidth.coerceAtLeast(0f), TextUtils.TruncateAt.END).toString()

    /**
     * The keys are fractions of the width. With emoji on: mode 0–14%, emoji 14–28%, symbols
     * 28–41%, learn 41–53% if available, space up to 82%, enter 82–100%. Without emoji, symbols
     * take 14–27% and learn takes 27–39%.
     */
    private fun drawBottom(c: Canvas, w: Float) {
        val top = d(selectionExtra + 263f)
        val bottom = d(selectionExtra + 322f)
        add(c, "mode", modeLabel(), 0f, top, w * 0.14f, bottom, hint = modeHint(), special = true)
        val emojiStart = 0.14f
        if (emojiEnabled) {
            add(c, "emoji", "☺", w * emojiStart, top, w * 0.28f, bottom, special = true)
        }
        val symbolsStart = if (emojiEnabled) 0.28f else emojiStart
        add(c, "symbols", "符号", w * symbolsStart, top, w * if (emojiEnabled) 0.41f else 0.27f, bottom, special = true)
        val afterSymbols = if (emojiEnabled) 0.41f else 0.27f
        val learningEnd = afterSymbols + if (learningAvailable) 0.12f else 0f
        if (learningAvailable) add(c, "learn", "学习", w * afterSymbols, top, w * learningEnd, bottom, special = true)
        add(c, "space", "空格", w * learningEnd, top, w * 0.82f, bottom, special = true)
        add(c, "enter", effectiveEnterLabel, w * 0.82f, top, w, bottom, special = true)
    }

}
