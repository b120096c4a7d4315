/*
 * Runs an AI rewrite session over text in the host input field. `begin` captures a snapshot,
 * `preview` and `finish` choose and select a target range, `showActions` lists the commands,
 * `generate` streams the command's output into a result panel, and `applyResult` writes it back
 * after re-checking the field. The shared state is `origin` (the snapshot plus the user's original
 * selection), `expected` (the document the controller believes is on screen), `target` and
 * `version`. Every new request or cancel bumps `version`, so permits and stream callbacks from an
 * older request stop acting. `dismiss` resets everything and puts the original selection back.
 */
package st.clest.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import org.json.JSONObject

/**
 * The `epoch` callback identifies the host's current input session, and documents from another
 * epoch are never re-selected. `allowed` is checked before every read or edit, and `edited` runs
 * after each edit the controller makes through `hostEdit`.
 */
internal class AiEditorController(
    private val context: Context,
    internal val settings: AiSettings,
    private val host: HostAccess,
    private val epoch: () -> Long,
    private val allowed: () -> Boolean,
    private val present: (View) -> Unit,
    private val hide: () -> Unit,
    private val edited: () -> Unit,
    private val configure: (String) -> Unit,
    private val previewChanged: (AiTargetPreview?) -> Unit = {},
    private val written: suspend (AiWriteResult, AiTextRange, String) -> Unit = { _, _, _ -> },
    internal val recentChanged: (AiCommand?) -> Unit = {},
) {
    // The client is cancelled each time `version` is bumped for a new request or cancel, and it is
    // closed only by `close`.
    private var client = AiClient(settings)
    private val main = Handler(Looper.getMainLooper())
    // Holds the captured snapshot. Its start and end are the selection that `restoreSelection` and
    // `dismiss` put back.
    private var origin: AiDocument? = null
    // Replaced by the document the host returns after each controller selection. `current`
    // requires this exact instance to be unchanged across its own refresh.
    private var expected: AiDocument? = null
    private var target: AiTextRange? = null
    private var selectionGesture: BoundRangeGesture? = null
    private var quickCommandId: String? = null
    // Holds the latest streamed or final text. Copy and apply read this value, not the view.
    private var output = ""
    // Becomes true only when a stream ends with no error and non-blank text. Apply refuses to run
    // without it.
    internal var complete = false
    private var running = false
    // A counter rather than a flag, so nested or overlapping `hostEdit` calls keep `hostChanged`
    // silenced until the last one ends.
    private var internalEdit = 0
    // Drops a second apply request while one is still suspended.
    private var applying = false
    // Volatile so that permits and client callbacks see a bump made elsewhere at once.
    @Volatile internal var version = 0L
    private var resultView: TextView? = null
    internal var statusView: TextView? = null
    private var confirmButton: Button? = null
    private var returnButton: Button? = null
    private var copyButton: Button? = null
    private var targetLabel: TextView? = null
    private var targetSnippet: TextView? = null
    private var panelView: View? = null

    // Reads as 0, empty and false while no drag gesture exists in this session.
    val dragSteps: Int get() = selectionGesture?.steps ?: 0

    val dragBoundary: String get() = selectionGesture?.boundary.orEmpty()

    val dragValid: Boolean get() = selectionGesture?.valid == true

    // Is null when no session is captured.
    val entryScope: String? get() = origin?.defaultTarget()?.scope

    fun serviceChanged() {
        // Read before `finishSession`, because `dismiss` clears `panelView`.
        val hadPanel = panelView != null
        finishSession()
        if (hadPanel) hide()
    }

    internal fun confirmEnabled(enabled: Boolean) {
        confirmButton?.let {
            it.isEnabled = enabled
            // Alpha stays at 1 whether the button is enabled or disabled.
            it.alpha = 1f
            it.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        }
        panelView?.let { panel -> panel.post {
            // Posted work can run after `dismiss` or a new `shell` replaced the panel. It is
            // skipped unless this panel is still the current, attached one, and accessibility is on
            // (an unchecked event with accessibility off throws).
            if (panel !== panelView || !panel.isAttachedToWindow ||
                context.getSystemService(AccessibilityManager::class.java)?.isEnabled != true) return@post
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply {
                contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
                setSource(panel)
                panel.sendAccessibilityEventUnchecked(this)
            }
        } }
    }

    private fun dp(value: Int) = UiStyle.dp(context, value)
    private fun colors() = UiStyle.palette(context)

    // Host edits stay permitted only while no newer request has bumped the version.
    private fun versionPermit(): () -> Boolean {
        // Captures the version at the moment the permit is made. A permit made at version 3
        // returns false once a dismiss raises `version` to 4.
        val permit = version
        return { version == permit }
    }

    private suspend fun capture(): AiDocument? = host.captureRegion(epoch(), versionPermit())

    suspend fun begin(commandId: String? = null, scope: String = "default"): String? {
        // Ends any earlier session first, which also bumps `version` and cancels its stream.
        dismiss()
        if (commandId != null && settings.command(commandId) == null) return "这条指令已不可用"
        quickCommandId = commandId
        if (!allowed()) return "请先完成拼音；隐私输入不使用 AI"
        origin = capture()
        expected = origin
        if (origin == null) return "无法完整读取输入框，暂不能处理"
        // `complete` tells a whole-field capture apart from a partial one. Only a partial one
        // suggests selecting a range.
        if (origin!!.text.isBlank()) {
            return if (origin!!.complete) "输入框中还没有文字"
                else "当前位置没有可处理文字，请先选择范围"
        }
        // Passing -1 keeps the "selection" scope out of the drag-gesture branch of `preview` and
        // uses `document.left(-1)` instead.
        return preview(scope, -1)
    }

    // Returns false without a snapshot, without permission, or when the host rejects the
    // selection. `target` changes only on success.
    private suspend fun select(range: AiTextRange): Boolean {
        val document = expected ?: return false
        if (!allowed()) return false
        val result = hostEdit {
            host.selectDocument(document.epoch, document, range.start, range.end, versionPermit())
        }
        if (result == null) return false
        expected = result
        target = range
        return true
    }

    // Returns a status string on every path. It handles a stale field, the "cancel" scope, a drag
    // on the selection scope (steps >= 0), and the fixed scopes.
    suspend fun preview(scope: String, steps: Int = 0): String? {
        val document = origin ?: return "无法完整读取输入框"
        if (!current()) {
            selectionGesture?.invalidate()
            previewChanged(null)
            return "输入位置已变化，请重新选择"
        }
        if (scope == "cancel") {
            restoreSelection()
            selectionGesture = null
            target = null
            previewChanged(null)
            return "已取消 · 松手返回键盘"
        }
        if (scope == "selection" && steps >= 0) {
            // The gesture is created once per session and reused for later steps. If the host
            // cannot build one, the state cannot be checked and the preview stops.
            val gesture = selectionGesture ?: host.rangeGesture(document, true, true, expected!!)?.also {
                selectionGesture = it
            } ?: return "输入状态无法确认，已停止"
            val moved = hostEdit { gesture.preview(document.epoch, steps, versionPermit()) }
            // When the gesture could not move, the target is cleared and the gesture's boundary
            // message is shown instead.
            if (!moved) {
                target = null
                previewChanged(null)
                return gesture.boundary
            }
            expected = gesture.current
            // `origin` takes the gesture's latest document but keeps the original start and end.
            // Later restores therefore bring back the user's first selection on current text.
            origin = gesture.current.copy(start = document.start, end = document.end)
            // Step 0 means the drag is back at its start, so there is no target and no preview.
            val range = gesture.current.takeIf { steps != 0 }?.selection()
            target = range
            previewChanged(range?.preview())
            if (steps == 0) return "已回到起始范围"
            // With a 12-character range and an empty boundary, the result is just "选区 · 12 字". A
            // non-empty boundary is appended after " · ".
            return listOf(target?.let { "选区 · ${it.characterCount} 字" }, gesture.boundary.takeIf(String::isNotEmpty)).filterNotNull().joinToString(" · ")
        }
        // "local" prefers the current selection and falls back to the paragraph only if it is not
        // blank. Any unknown scope uses the document's default target.
        val range = when (scope) {
            "selection" -> document.left(steps)
            "full" -> document.whole()
            "local" -> document.selection() ?: document.paragraph()?.takeIf { it.source.isNotBlank() }
            "paragraph" -> document.paragraph()
            else -> document.defaultTarget()
        } ?: run {
            target = null
            previewChanged(null)
            return if (scope == "full") "无法完整核对全文，请选择局部文字" else "当前范围没有文字"
        }
        return if (select(range)) {
            previewChanged(range.preview())
            "${range.title} · ${range.characterCount} 字 · 松手打开 AI"
        } else {
            previewChanged(null)
            "输入位置已变化，请重新选择"
        }
    }

    // Runs when the gesture is released. It returns false and dismisses if the field changed, the
    // text is blank, or no range can be selected.
    suspend fun finish(scope: String): Boolean {
        val document = origin ?: return false
        if (!current() || document.text.isBlank()) {
            dismiss()
            return false
        }
        val range = when (scope) {
            "selection" -> target?.takeIf { it.scope == scope } ?: document.selection()
            "full" -> document.whole()
            "local" -> document.selection() ?: document.paragraph()?.takeIf { it.source.isNotBlank() }
            "paragraph" -> document.paragraph()
            else -> document.defaultTarget()
        }
        if (range == null || !select(range)) {
            dismiss()
            return false
        }
        previewChanged(null)
        val quick = quickCommandId
        // A quick command starts generating at once, and one deleted since `begin` ends the
        // session. Without a quick command, the command list opens.
        if (quick == null) showActions() else {
            val command = settings.command(quick) ?: run {
                dismiss()
                return false
            }
            generate(command)
        }
        return true
    }

    // Marks edits made by the controller itself so host change callbacks ignore them.
    private suspend fun <T> hostEdit(edit: suspend () -> T): T {
        // The `finally` block undoes the counter even when the edit throws or is cancelled, and it
        // reports `edited` after every attempt.
        internalEdit++
        return try { edit() } finally {
            internalEdit--
            edited()
        }
    }

    private suspend fun restoreSelection() {
        val base = origin ?: return
        val current = expected ?: return
        // Skipped when the host has moved on to another input session, because the old offsets
        // would not apply there.
        if (base.epoch != epoch()) return
        val restored = hostEdit {
            host.selectDocument(base.epoch, current, base.start, base.end, versionPermit())
        }
        if (restored != null) expected = restored
    }

    fun dismiss() {
        // Bumps `version` first, so any permit or stream callback still in flight stops acting
        // before the state is cleared.
        version++
        client.cancel()
        running = false
        val base = origin
        val current = expected
        // Restores only if the selection was moved away from the original. The snapshots are
        // copied to locals because the fields are cleared below before the launched edit runs.
        if (base != null && current != null && base.epoch == epoch() &&
            (base.start != current.start || base.end != current.end)
        ) {
            // `dismiss` is not suspending, so the restore is launched on the host. Its permit is
            // made after the bump and stays valid until the next request.
            host.launch {
                hostEdit {
                    host.selectDocument(base.epoch, current, base.start, base.end, versionPermit())
                }
            }
        }
        origin = null
        expected = null
        target = null
        selectionGesture = null
        quickCommandId = null
        output = ""
        complete = false
        resultView = null
        statusView = null
        confirmButton = null
        returnButton = null
        copyButton = null
        targetLabel = null
        targetSnippet = null
        panelView = null
        previewChanged(null)
    }

    fun finishSession(restoreOriginal: Boolean = false) {
        // Clearing the snapshots here leaves `dismiss` nothing to restore. With `restoreOriginal`,
        // they are kept so the original selection is put back.
        if (!restoreOriginal) {
            origin = null
            expected = null
        }
        dismiss()
    }

    fun close() {
        finishSession()
        client.close()
        // Drops every pending callback and message on the main-thread handler.
        main.removeCallbacksAndMessages(null)
    }

    suspend fun hostChanged() {
        // Ignores change notices caused by the controller's own edits, and any notice while no
        // target is chosen.
        if (internalEdit > 0) return
        if (target == null) return
        if (!current()) {
            invalidateTarget()
            // A running stream is cancelled because its target no longer matches. `output` is kept
            // so the partial result can still be copied.
            if (running) {
                version++
                client.cancel()
                running = false
                complete = false
            }
            returnButton?.setText("返回操作")
            statusView?.text = "输入位置或原文已变化；结果可复制，请返回后重新选择文字"
            confirmEnabled(false)
        }
    }

    // Greys out the source line and clears the keyboard's preview. The panel stays open.
    internal fun invalidateTarget() {
        previewChanged(null)
        targetLabel?.apply { text = "原文已变化"; setTextColor(colors().danger) }
        targetSnippet?.alpha = 0.55f
    }

    private fun label(value: String, size: Float = 14f, muted: Boolean = false) = TextView(context).apply {
        text = value
        includeFontPadding = false
        setTextSize(size)
        setTextColor(if (muted) colors().muted else colors().ink)
        setPadding(dp(4), dp(6), dp(4), dp(6))
    }

    private fun button(value: String, primary: Boolean = false, onTap: () -> Unit) = Button(context).apply {
        text = value
        setTextSize(14f)
        isAllCaps = false
        UiStyle.button(this, primary)
        textSize = 14f
        minimumHeight = dp(44)
        // Taps run only while the button is attached to a window.
        UiStyle.onClick(this, { isAttachedToWindow }, onTap)
    }

    private fun row(parent: LinearLayout, vararg views: Button) {
        val line = LinearLayout(context)
        // Each button gets weight 1 and width 0, so a row shares its width equally.
        views.forEach { line.addView(it, LinearLayout.LayoutParams(0, dp(44), 1f).apply { leftMargin = dp(3); rightMargin = dp(3) }) }
        parent.addView(line, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) })
    }

    private fun quietButton(value: String, description: String = value, onTap: () -> Unit) =
        button(value, onTap = onTap).apply {
            contentDescription = description
            textSize = 13f
            isSingleLine = true
            setPadding(dp(8), 0, dp(8), 0)
            setTextColor(colors().muted)
            background = UiStyle.ripple(context, Color.TRANSPARENT, 12)
        }

    // Builds and presents a new panel, returning its scrolling content area and its bottom status
    // area. `panelView` is replaced, so accessibility work posted for an older panel is skipped.
    private fun shell(
        subtitle: String,
        title: String = "AI 指令",
        showCopy: Boolean = false,
        recent: AiCommand? = null,
    ): Pair<LinearLayout, LinearLayout> {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, dp(12), dp(4))
            setBackgroundColor(colors().background)
            contentDescription = "AI 操作面板"
            tag = "ai:$title"
        }
        panelView = root
        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(quietButton("‹", "返回") { dismiss(); hide() }.apply {
                UiStyle.iconButton(this, "back")
            }, LinearLayout.LayoutParams(dp(44), dp(44)))
            addView(PanelLayout.heading(context, title), LinearLayout.LayoutParams(0, -2, 1f))
            // Reset first so a copy button from a previous panel is never enabled again. The
            // result panel shows Copy, and the command list shows Manage instead.
            copyButton = null
            val action = if (showCopy) quietButton("复制", "复制结果") { copyOutput() }
                .also { copyButton = it; it.isEnabled = output.isNotEmpty() }
                else quietButton("管理", "管理指令") { configure("prompts") }
            addView(action, LinearLayout.LayoutParams(dp(56), dp(44)))
        })
        // The source line uses the compact layout on the command list and full padding on the
        // result panel.
        source(root, compact = !showCopy)
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (!showCopy && recent != null) recentCommand(content, recent)
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = true
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            scrollBarSize = dp(2)
            clipToPadding = true
            addView(content)
        }
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        val status = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        statusView = label(subtitle, 12f, true).apply {
            visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
            // The status line hides itself whenever its text becomes empty and shows again when
            // text is set.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(value: Editable?) {
                    visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
            })
            status.addView(this)
        }
        root.addView(status, LinearLayout.LayoutParams(-1, -2))
        present(root)
        return content to status
    }

    // Adds the recent-command row above the grid. A tap looks the command up by id again, so one
    // deleted since then falls back to the command list.
    private fun recentCommand(parent: LinearLayout, command: AiCommand) = parent.addView(LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(label("最近", 11.5f, true).apply { setPadding(0, 0, dp(8), 0) },
            LinearLayout.LayoutParams(-2, -2))
        addView(quietButton(command.name) {
            settings.command(command.id)?.let(::generate) ?: showActions()
        }.apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            setTextColor(colors().ink)
            textSize = 14f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            ellipsize = TextUtils.TruncateAt.END
            minWidth = 0
            minimumWidth = 0
            background = InsetDrawable(
                UiStyle.ripple(context, colors().surface, 10, true), 0, dp(5), 0, dp(5)
            )
            compoundDrawablePadding = dp(6)
            // Draws the back icon turned 180 degrees, so it points forward. Alpha and color
            // filters are ignored.
            val end = object : Drawable() {
                override fun draw(canvas: Canvas) {
                    canvas.save()
                    canvas.rotate(180f, bounds.exactCenterX(), bounds.exactCenterY())
                    UiStyle.icon(canvas, "back", bounds.exactCenterX(), bounds.exactCenterY(),
                        dp(14).toFloat(), colors().accent)
                    canvas.restore()
                }

                override fun setAlpha(alpha: Int) = Unit
                override fun setColorFilter(colorFilter: ColorFilter?) = Unit
                @Suppress("DEPRECATION") override fun getOpacity() = PixelFormat.TRANSLUCENT
            }.apply { setBounds(0, 0, dp(14), dp(14)) }
            setPadding(dp(10), 0, dp(10), 0)
            setCompoundDrawables(null, null, end, null)
            // Adds a focus action labelled as the recent command. Performing it moves focus and
            // announces the button.
            accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View, info: AccessibilityNodeInfo,
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.addAction(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.ACTION_FOCUS, "最近指令"
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS
                    })
                }

                override fun performAccessibilityAction(
                    host: View, action: Int, arguments: Bundle?,
                ): Boolean {
                    if (action == AccessibilityNodeInfo.ACTION_FOCUS) {
                        host.requestFocus()
                        host.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                        return true
                    }
                    return super.performAccessibilityAction(host, action, arguments)
                }
            }
        }, LinearLayout.LayoutParams(0, dp(44), 1f))
        // Forgets the recent command, notifies the keyboard, and rebuilds the list without that
        // row.
        addView(quietButton("移除", "移除最近指令") {
            settings.clearRecentCommand(command.id)
            recentChanged(settings.recentCommand())
            showActions()
        }.apply {
            UiStyle.iconButton(this, "dismiss_paste")
            background = LayerDrawable(
                arrayOf(InsetDrawable(UiStyle.rounded(
                    colors().utility, dp(10).toFloat()
                ), dp(6), dp(5), 0, dp(5)), background)
            )
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
    }, LinearLayout.LayoutParams(-1, dp(44)).apply { bottomMargin = dp(8) })

    private fun source(parent: LinearLayout, compact: Boolean = false) {
        // Adds nothing when no target range is chosen.
        val range = target ?: return
        parent.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), 0, dp(4), if (compact) 0 else dp(6))
            // The label and snippet are kept in fields so `invalidateTarget` can restyle them
            // later.
            targetLabel = label(
                "${aiScopeLabel(range.scope)} · ${range.characterCount} 字", 11.5f, true
            ).also {
                if (compact) it.setPadding(dp(4), dp(2), dp(4), dp(2))
                it.isSingleLine = true
                it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                addView(it, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(4) })
            }
            targetSnippet = label(range.source, 12f, true).also {
                if (compact) it.setPadding(dp(4), dp(2), dp(4), dp(2))
                it.contentDescription = "AI 原文"
                it.maxLines = 1
                it.ellipsize = TextUtils.TruncateAt.END
                addView(it, LinearLayout.LayoutParams(0, -2, 1f))
            }
        }, LinearLayout.LayoutParams(-1, -2))
    }

    // Builds one command tile from its JSON entry. The matching prompt template picks the icon,
    // with "edit_menu" used when none matches.
    private fun command(command: JSONObject): View {
        val name = command.optString("name")
        val id = command.optString("id")
        val template = AiPromptCatalog.matching(command)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            minimumHeight = dp(72)
            background = UiStyle.ripple(context, colors().surface, 10, true)
            UiStyle.pressFeedback(this)
            UiStyle.tapGuard(this)
            contentDescription = name
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            isFocusable = true
            isClickable = true
            accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun performAccessibilityAction(
                    host: View, action: Int, arguments: Bundle?,
                ): Boolean {
                    // A click through accessibility also announces focus, then falls through to
                    // normal click handling.
                    if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                        host.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    }
                    return super.performAccessibilityAction(host, action, arguments)
                }
            }
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                addView(UiStyle.iconView(context, template?.icon ?: "edit_menu", colors().muted, 18),
                    LinearLayout.LayoutParams(dp(20), dp(20)))
                addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
                addView(UiStyle.iconView(context, "back", colors().accent, 16).apply {
                    rotation = 180f
                }, LinearLayout.LayoutParams(dp(18), dp(20)))
            }, LinearLayout.LayoutParams(-1, dp(20)).apply { bottomMargin = dp(6) })
            addView(label(name, 14f).apply {
                setPadding(0, 0, 0, 0)
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(-1, -2))
            UiStyle.onClick(this, { isAttachedToWindow }) {
                // The command is looked up again by id at tap time. An entry removed in the
                // meantime just rebuilds the list.
                settings.command(id)?.let { generate(it) } ?: showActions()
            }
        }
    }

    private fun showActions() {
        // Cancels any generation and clears the result panel's state before the list is built.
        version++
        client.cancel()
        running = false
        complete = false
        output = ""
        resultView = null
        returnButton = null
        confirmButton = null
        val recentCommand = settings.recentCommand()
        val (content, _) = shell("", recent = recentCommand)
        val recentId = recentCommand?.id
        // Entries missing a name or a prompt are dropped. The recent command is also left out
        // here, because it has its own row.
        val commands = settings.prompts()
            .let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }
            .filter { it.optString("name").isNotBlank() && it.optString("prompt").isNotBlank() }
            .filter { it.optString("id") != recentId }
        // With no usable commands and no recent one, an onboarding card is shown instead of the
        // grid.
        if (commands.isEmpty() && recentCommand == null) content.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(18), dp(16), dp(16))
                background = UiStyle.rounded(colors().surface, dp(17).toFloat())
                addView(label("创建你的第一条指令", 16f).apply {
                    gravity = Gravity.CENTER
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                })
                row(this, button("添加指令", primary = true) { configure("prompts") })
            },
            LinearLayout.LayoutParams(-1, -2)
        ) else {
            val columns = PanelLayout.commandColumns(context)
            // With 2 columns and 5 commands, the rows hold 2, 2 and 1 tiles. The short last row
            // gets a Space, so its tile keeps a column's width.
            commands.chunked(columns).forEach { rowCommands ->
                content.addView(LinearLayout(context).apply {
                    rowCommands.forEachIndexed { index, item ->
                        addView(command(item), LinearLayout.LayoutParams(0, -1, 1f).apply {
                            if (index == 1) leftMargin = dp(8)
                        })
                    }
                    if (rowCommands.size < columns) {
                        addView(Space(context), LinearLayout.LayoutParams(0, -1, 1f)
                            .apply { leftMargin = dp(8) })
                    }
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
            }
        }
        // The connect link is offered whenever the client reports it is not configured.
        if (!client.configured()) {
            row(
                content,
                quietButton("连接 AI 服务  ›", "连接 AI 服务") {
                    configure("ai")
                }
            )
        }
    }

    private fun requestHostAction(action: suspend () -> Unit) {
        // Checking `hostChanged` first lets a stale target be flagged before the action runs.
        host.launch {
            hostChanged()
            action()
        }
    }

    private fun generate(command: AiCommand) {
        requestHostAction { generateChecked(command) }
    }

    // Refuses to start when the field changed or no service is configured. Otherwise it opens the
    // result panel and starts a stream tied to the new version.
    private suspend fun generateChecked(command: AiCommand) {
        if (!current()) {
            invalidateTarget()
            statusView?.text = "输入位置或原文已变化，请重新选择"
            return
        }
        // The command list is shown first, so the status line belongs to the new panel.
        if (!client.configured()) {
            showActions(); statusView?.text = if (settings.service == "official")
                "请先连接 ime.example AI 并确认服务说明"
                else "请先保存自己的 AI 服务设置"; return
        }
        val range = target ?: return
        version++
        val generation = version
        output = ""
        complete = false
        running = true
        val (content, status) = shell(
            "正在生成，原文保持不变",
            command.name,
            showCopy = true,
        )
        resultView = label("正在生成…", 16.5f).apply {
            contentDescription = "AI 生成结果"
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = UiStyle.rounded(colors().surface, dp(17).toFloat())
            setLineSpacing(dp(5).toFloat(), 1f)
            setTextIsSelectable(true)
        }
        content.addView(resultView)
        // While running, this button cancels and keeps the text received so far. Afterwards it
        // returns to the command list.
        returnButton = button("取消生成") {
            if (running) {
                version++; client.cancel(); running = false; complete = false
                confirmEnabled(false)
                returnButton?.text = "返回操作"; statusView?.text = "已取消；已收到的文字可复制"
            } else showActions()
        }
        confirmButton = button(range.replaceLabel, primary = true) {
            requestHostAction { applyResult() }
        }
        // Apply stays disabled until the stream completes and the field is verified unchanged.
        confirmEnabled(false)
        row(status, returnButton!!, confirmButton!!)
        // The first callback receives partial text as it streams. The second receives the final
        // text and any error.
        client.transform(range.source, command.prompt, {
            if (version == generation) {
                output = it
                resultView?.text = it
                copyButton?.isEnabled = it.isNotEmpty()
            }
        }) { finalText, error ->
            if (version == generation) {
                output = finalText
                resultView?.text = finalText
                copyButton?.isEnabled = finalText.isNotEmpty()
                running = false
                returnButton?.text = "返回操作"
                complete = error == null && finalText.isNotBlank()
                // A command that gave a result becomes the keyboard's recent one.
                if (complete && settings.recordSuccessfulCommand(command)) recentChanged(settings.recentCommand())
                // The field check is a host operation, so it runs on the host after the stream
                // ends. It re-tests the generation because the user may have cancelled meanwhile.
                host.launch {
                    if (version != generation) return@launch
                    if (error != null) {
                        statusView?.text = error
                        return@launch
                    }
                    if (current()) {
                        confirmEnabled(complete)
                    } else {
                        confirmEnabled(false)
                        invalidateTarget()
                        statusView?.text = "输入状态已变化，结果可复制"
                    }
                }
            }
        }
    }

    private fun copyOutput() {
        if (output.isNotEmpty()) {
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("ime.example", output))
        }
    }

    // The version is captured before the refresh suspends. The method returns true only if the
    // host confirms the document, no new request came in meanwhile, `expected` is still that same
    // instance, and input is still allowed.
    internal suspend fun current(): Boolean {
        val document = expected ?: return false
        val permit = version
        if (!allowed()) return false
        val observed = host.refreshDocument(document.epoch, document) { version == permit }
        return observed != null && permit == version && expected === document && allowed()
    }

    // A second tap while an apply is suspended returns at once. The flag is always cleared
    // afterwards.
    internal suspend fun applyResult() {
        if (applying) return
        applying = true
        try { applyVerifiedResult() } finally { applying = false }
    }

    private suspend fun applyVerifiedResult() {
        val valid = current()
        // An incomplete, empty or stale result is never written. The text stays available to copy.
        if (!complete || output.isEmpty() || !valid) {
            if (!valid) invalidateTarget()
            confirmEnabled(false)
            statusView?.text = "输入状态已变化，结果可复制"
            return
        }
        val range = target ?: return
        val document = expected ?: return
        val replacement = output
        val result = hostEdit {
            host.replaceDocument(document.epoch, document, range, replacement, versionPermit())
        }
        // The caller is told the outcome of every write attempt, whether it succeeded or not.
        written(result, range, replacement)
        if (result.verified && result.after != null) {
            // Clearing the snapshots before `dismiss` stops it from restoring the old selection
            // over the newly written text.
            origin = null
            expected = null
            target = null
            dismiss(); hide(); return
        }
        complete = false
        confirmEnabled(false)
        statusView?.text = result.reason
        // After an attempted write, the field may already differ. Dropping the snapshots makes
        // `current` fail and skips any later selection restore.
        if (result.attempted) {
            origin = null
            expected = null
        }
    }
}
