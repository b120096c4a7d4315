/*
 * Edits a phrase's name and body, or a single-line search query, using an in-app keyboard. The
 * pinyin engine runs on a single background thread. KeyboardView sends every key event to action.
 * Plain text goes straight into the focused EditText on the main thread. Pinyin work is queued on
 * the worker, and the engine's JSON snapshots come back through publish to the keyboard. Gesture
 * state (cursor* and scope* fields), undo flags and selectedField are read and written on the main
 * thread, while lastField and the engine are only used inside worker tasks. close sets closed,
 * which every posted or queued task checks, and then closes the engine behind any queued work.
 */
package st.clest.ime

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import org.json.JSONObject

/**
 * finish receives the name field's text first, then the body text; in search mode the name field
 * is never added to the layout, but its text is still passed. notice shows a short message, and
 * preview receives the keyboard's operation hints and a null on close.
 */
internal class ClipboardInputEditor(
    private val context: Context,
    title: String,
    value: String,
    private val search: Boolean,
    private val finish: (String, String) -> Unit,
    private val cancel: () -> Unit,
    private val notice: (String) -> Unit,
    private val preview: (OperationHint?) -> Unit,
) : AutoCloseable {
    val view: LinearLayout
    val keys: KeyboardView
    /**
     * Recomputed on every access, so colors follow the current palette rather than one captured at
     * construction.
     */
    private val colors get() = UiStyle.palette(context)
    /**
     * Reacts only to the "generation" key. The work is posted to the main thread and rechecks
     * closed, because a change can arrive just before close unregisters the listener.
     */
    private val pluginsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "generation" -> main.post {
                if (closed) return@post
                keys.emojiEnabled = FeaturePlugins.active(context, "emoji")
                if (keys.emojiEnabled) keys.quickEmoji = EmojiSettings.load(context)
            }
        }
    }
    val nameField = field("短语名称", title, true)
    /**
     * In search mode the body field is single-line, because search is passed as the single flag.
     */
    val textField = field(if (search) "搜索短语库" else "短语正文", value, search)
    val extraHeight = 152
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs every engine call in submission order, so engine state and lastField never
     * see concurrent access.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Read from worker tasks as well as the main thread.
     */
    @Volatile
    private var closed = false
    /**
     * Null until the background load succeeds and stays null if loading fails; enqueue then drops
     * its blocks silently.
     */
    private var engine: Engine? = null
    /**
     * The field the engine last worked for; when a task targets a different field, the engine is
     * cleared first so a composition never carries across fields.
     */
    private var lastField: EditText? = null
    /**
     * Follows focus and is captured when an event is dispatched, so delayed work still targets the
     * field that was active at key press.
     */
    private var selectedField = textField
    private var cursorField: EditText? = null
    private var cursorDocument: AiDocument? = null
    /**
     * The document the field should show after this gesture's own selection moves; any other
     * difference means the text or selection changed elsewhere, and the gesture stops moving the
     * selection.
     */
    private var cursorExpected: AiDocument? = null
    /**
     * In composition mode this is the engine's cursor within raw; otherwise it is the field's
     * selection start.
     */
    private var cursorOrigin = 0
    private var cursorEnd = 0
    private var cursorInComposition = false
    private var scopeField: EditText? = null
    /**
     * Document at the start of a delete gesture; previews are always computed from it, not from
     * the moving selection.
     */
    private var scopeOrigin: AiDocument? = null
    private var scopeCurrent: AiDocument? = null
    private var scopeTarget: AiTextRange? = null
    private var scopeComposing = false
    /**
     * Snapshot revision at gesture start; previews and commits are ignored once the engine's
     * revision differs.
     */
    private var deleteRevision = -1L
    /**
     * Maximum visible composition count that a delete drag may remove.
     */
    private var deleteEnd = 0
    /**
     * When set, undo goes to the engine; every local edit clears both engine flags, so the next
     * undo goes to the local snapshot instead.
     */
    private var engineUndo = false
    private var engineRedo = false
    // Single-step snapshot of a field's text, used for local undo/redo outside the engine.
    private var localUndo: Pair<EditText, String>? = null
    /**
     * Filled only by a local undo and cleared by any new local edit.
     */
    private var localRedo: Pair<EditText, String>? = null

    init {
        view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(colors.background)
        }
        // All key events are routed into action on the main thread.
        keys = KeyboardView(context) { name, data, tone, x, y -> action(name, data, tone, x, y) }
        view.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(8.dp, 0, 8.dp, 0)
            addView(command("取消", cancel), LinearLayout.LayoutParams(64.dp, 44.dp))
            addView(TextView(context).apply { text = if (search) "搜索短语库" else "编辑内容"; textSize = 16f; setTextColor(colors.ink); gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, 44.dp, 1f))
            addView(command(if (search) "搜索" else "保存") { complete() }, LinearLayout.LayoutParams(64.dp, 44.dp))
        }, LinearLayout.LayoutParams(-1, 44.dp))
        view.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(12.dp, 0, 12.dp, 4.dp)
            // The name field is only added in edit mode.
            if (!search) addView(nameField, LinearLayout.LayoutParams(-1, 40.dp))
            addView(textField, LinearLayout.LayoutParams(-1, 64.dp))
            if (search) addView(TextView(context).apply { text = "搜索当前分页的正文或名称"; textSize = 12f; setTextColor(colors.muted); setPadding(8.dp, 8.dp, 0, 0) }, LinearLayout.LayoutParams(-1, 40.dp))
        }, LinearLayout.LayoutParams(-1, 108.dp))
        keys.libraryEntryVisible = false
        keys.enterLabel = if (search) "搜索" else "换行"
        keys.onOperationHintChanged = preview
        if (keys.emojiEnabled) keys.quickEmoji = EmojiSettings.load(context)
        // Registered here and unregistered in close.
        context.getSharedPreferences("feature-plugins", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(pluginsListener)
        keys.chineseSymbols = SymbolSettings.load(context, false)
        keys.englishSymbols = SymbolSettings.load(context, true)
        // Shrinks the keyboard vertically when the remaining area is shorter than its measured height.
        val keyArea = object : FrameLayout(context) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
                super.onLayout(changed, l, t, r, b)
                keys.pivotY = 0f
                // pivotY 0 keeps the top edge fixed. Example: an area 300 px tall with keys
                // measured at 400 gives a scale of 0.75, while a 500 px area gives 1.25, capped to
                // 1. coerceAtLeast(1) avoids dividing by zero before measurement.
                keys.scaleY = (height.toFloat() / keys.measuredHeight.coerceAtLeast(1)).coerceAtMost(1f)
            }
        }.apply { addView(keys, FrameLayout.LayoutParams(-1, KeyboardView.HEIGHT.toInt().dp)) }
        view.addView(keyArea, LinearLayout.LayoutParams(-1, 0, 1f))
        // Focus starts on the body, matching selectedField's initial value.
        textField.requestFocus()
        // Loading happens off the main thread and the first snapshot is published. On failure the
        // engine stays null, and literal still inserts text because its composition check then
        // yields false.
        worker.execute {
            try {
                val loaded = Engine(ResourceStore.load(context))
                DoublePinyinSchemes.configure(context, loaded)
                engine = loaded
                publish(loaded.call("snapshot"))
            } catch (_: Exception) {
                main.post { if (!closed) notice("中文输入暂不可用，可切换英文继续编辑") }
            }
        }
    }

    private val Int.dp: Int get() = UiStyle.dp(context, this)

    private fun hasComposition(state: JSONObject) = state.hasComposition()

    /**
     * showSoftInputOnFocus is false so the system keyboard stays hidden and this keyboard is the
     * only input. single sets both single-line mode and the absence of the multi-line flag.
     */
    private fun field(label: String, value: String, single: Boolean): EditText = EditText(context).apply {
        contentDescription = label
        hint = if (label == "短语名称") "名称（可选）" else label
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
            (if (single) 0 else InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        setSingleLine(single)
        showSoftInputOnFocus = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        // The label string decides the limit: 120 characters for the name field,
        // ClipboardStore.MAX_TEXT for everything else.
        filters = arrayOf(InputFilter.LengthFilter(if (label == "短语名称") 120 else ClipboardStore.MAX_TEXT))
        setText(value)
        setSelection(length())
        textSize = 15f
        gravity = Gravity.TOP or Gravity.START
        UiStyle.field(this)
        minimumHeight = 0
        setPadding(12.dp, 7.dp, 12.dp, 7.dp)
        // Only a focus change to a different field switches the target and clears the engine's
        // composition on the worker.
        setOnFocusChangeListener { _, focused ->
            if (focused && selectedField !== this) {
                selectedField = this
                if (!closed) worker.execute { engine?.let { publish(it.event("clear")) } }
            }
        }
    }

    private fun command(label: String, action: () -> Unit) = Button(context).apply {
        text = label
        UiStyle.button(this)
        textSize = 14f
        isSingleLine = true
        setPadding(8.dp, 0, 8.dp, 0)
        setTextColor(if (label == "取消") colors.muted else colors.accent)
        background = UiStyle.ripple(context, 0, 12)
        // Clicks are ignored after close or while the button is detached.
        UiStyle.onClick(this, { !closed && isAttachedToWindow }, action)
    }

    /**
     * Undo is offered when there is engine undo, local undo, or any selected candidate, because
     * undo reopens the last selected candidate.
     */
    private fun publish(value: JSONObject, continueCandidates: Boolean = false) {
        main.post {
            if (closed) return@post
            keys.updateSnapshot(value, continueCandidates)
            keys.undoAvailable = engineUndo || localUndo != null || value.optJSONArray("selected")?.length()?.let { it > 0 } == true
        }
    }

    /**
     * Blocks the calling worker thread until the main thread has run block and returns its result.
     * Calling it from the main thread would wait forever. An exception in block comes back through
     * get and reaches enqueue's catch.
     */
    private fun <T> onMain(block: () -> T): T {
        val task = FutureTask(Callable { block() })
        main.post(task)
        return task.get()
    }

    /**
     * The target field is captured on the calling thread. Nothing runs after close or before the
     * engine exists, and failures become a retry notice.
     */
    private fun enqueue(block: (Engine) -> Unit) {
        if (closed) return
        val active = selectedField
        worker.execute {
            if (closed) return@execute
            try {
                val loaded = engine ?: return@execute
                if (lastField !== active) { loaded.event("clear"); lastField = active }
                block(loaded)
            } catch (_: Exception) { main.post { if (!closed) notice("操作未完成，请重试") } }
        }
    }

    private fun insert(field: EditText, text: String) {
        if (closed) return
        // Saves a single-step snapshot before editing; the engine flags are reset so undo restores
        // this snapshot.
        localUndo = field to field.text.toString()
        localRedo = null
        engineUndo = false
        engineRedo = false
        // Normalizes a reversed selection and turns a missing selection (-1) into 0. Example: a
        // selection from 5 to 2 replaces the range 2..5.
        val start = minOf(field.selectionStart, field.selectionEnd).coerceAtLeast(0)
        val end = maxOf(field.selectionStart, field.selectionEnd).coerceAtLeast(start)
        field.text.replace(start, end, text)
        keys.undoAvailable = true
    }

    /**
     * Text goes in only when the engine has no composition. The check runs on the worker, where
     * the engine lives, and the insert runs on main. allowed is tested on both threads because its
     * answer can change in between.
     */
    private fun literal(text: String, allowed: () -> Boolean = { true }) {
        if (closed) return
        val field = selectedField
        worker.execute {
            if (closed || !allowed()) return@execute
            val composing = engine?.call("snapshot")?.takeIf(::hasComposition) != null
            main.post {
                if (closed || !allowed()) return@post
                if (composing) notice("请先选词或按回车原样输入") else insert(field, text)
            }
        }
    }

    /**
     * Commits in two phases. prepare_composition returns a ticket with text and token. The main
     * thread inserts the text and verifies it, and ack reports whether it landed. A partial ticket
     * inserts nothing, counts as accepted and keeps the candidate list going.
     */
    private fun select(id: String?) {
        val field = selectedField
        enqueue { loaded ->
            val snapshot = loaded.call("snapshot")
            val ticket = loaded.call("prepare_composition", "revision" to snapshot.getLong("revision"), "candidate" to id)
            val partial = ticket.optBoolean("partial")
            val accepted = onMain {
                if (closed || field !== selectedField) false
                else if (partial) true
                else {
                    // Verification expects before up to start, then text, then before from end.
                    // Example: "ab|c" with "中" must become "ab中c"; a LengthFilter truncation fails
                    // this check, shows a notice and acks false.
                    val before = field.text.toString()
                    val start = minOf(field.selectionStart, field.selectionEnd).coerceAtLeast(0)
                    val end = maxOf(field.selectionStart, field.selectionEnd).coerceAtLeast(start)
                    val text = ticket.getString("text")
                    insert(field, text)
                    (field.text.toString() == before.substring(0, start) + text + before.substring(end) ||
                        field.text.toString().also { notice("编辑框未接受完整内容，请检查文本") }.let { false })
                }
            }
            publish(loaded.call("ack", "token" to ticket.getLong("token"), "success" to accepted, "learn" to false), partial && accepted)
        }
    }

    /**
     * Finishing is refused while pinyin is pending, so raw letters are never lost or saved.
     */
    private fun complete() {
        if (closed) return
        worker.execute {
            if (engine?.call("snapshot")?.takeIf(::hasComposition) != null) {
                main.post { if (!closed) notice("请先完成当前拼音") }
                return@execute
            }
            main.post { if (!closed) finish(nameField.text.toString(), textField.text.toString()) }
        }
    }

    /**
     * Revision is fixed at 0, so equality compares only text and selection; this detects outside
     * edits during a gesture.
     */
    private fun localDocument(field: EditText) = AiDocument(0, field.text.toString(), field.selectionStart, field.selectionEnd)

    /**
     * Records the revision, whether the engine is composing, and the field's starting document for
     * the gesture.
     */
    private fun beginDeleteAction(field: EditText) {
        deleteRevision = keys.snapshot.optLong("revision")
        scopeComposing = hasComposition(keys.snapshot)
        scopeField = field
        scopeOrigin = localDocument(field)
        scopeCurrent = scopeOrigin
        scopeTarget = null
    }

    /**
     * stage selects a preset range through DeleteActions.range, and steps comes from a horizontal
     * drag. The field's selection is moved to show the target, and scopeCurrent is updated so this
     * move is not mistaken for an outside edit.
     */
    private fun previewDeleteAction(stage: Int, steps: Int? = null) {
        keys.deletePreview = null
        keys.deleteActionStatus = ""
        scopeTarget = null
        if (deleteRevision != keys.snapshot.optLong("revision")) return
        // While composing, only stages 1 and 2 preview; they cover the whole raw input and never
        // touch the field text.
        if (scopeComposing) {
            if (stage in 1..2) {
                keys.deleteActionStatus = "清空当前组合，保留编辑框正文"
                keys.deletePreview = KeyboardView.DeletePreview(compositionStart = 0, compositionEnd = keys.snapshot.optString("raw").length)
            }
            keys.invalidate()
            return
        }
        val field = scopeField ?: return
        val origin = scopeOrigin ?: return
        if (field !== selectedField || localDocument(field) != scopeCurrent) {
            scopeCurrent = null
            steps?.let { keys.horizontalResult(0, "编辑位置已变化", false) }
            return
        }
        // Collapses the original selection to its start and moves left by steps. Example:
        // selection 5..8 with steps 2 gives a range from cursor(-2) to 8.
        val from = steps?.let { origin.copy(end = minOf(origin.start, origin.end)).cursor(-it) }
        val target = if (from != null) origin.range(from, maxOf(origin.start, origin.end), "selection")
            else DeleteActions.range(origin, stage)
        steps?.let {
            // Counts the graphemes actually covered; fewer than requested means the drag hit the
            // start of the text.
            val available = HintText.count(origin.text.substring(from!!, minOf(origin.start, origin.end)))
            keys.horizontalResult(available, if (available < it) "已到开头" else "")
        }
        // With no target, the original selection is restored.
        field.setSelection(target?.start ?: origin.start, target?.end ?: origin.end)
        scopeCurrent = localDocument(field)
        scopeTarget = target
        if (stage in 1..3) keys.deletePreview = KeyboardView.DeletePreview(target?.source.orEmpty(), available = target != null)
        keys.invalidate()
    }

    /**
     * Stage 0 restores the original selection, if the field is unchanged, and clears the preview
     * before the state is dropped.
     */
    private fun cancelDeleteAction() {
        previewDeleteAction(stage = 0)
        scopeOrigin = null
        scopeCurrent = null
        scopeTarget = null
        scopeField = null
    }

    /**
     * Stages outside 1..3 cancel. While composing, the engine deletes the composition only if the
     * field, revision and composition still match on the worker. Otherwise the field range is
     * removed only if the document and revision are unchanged.
     */
    private fun commitDeleteAction(stage: Int) {
        if (stage !in 1..3) {
            cancelDeleteAction()
            return
        }
        val revision = deleteRevision
        if (scopeComposing) {
            val field = scopeField
            scopeOrigin = null
            scopeCurrent = null
            scopeTarget = null
            scopeField = null
            enqueue { loaded ->
                val before = loaded.call("snapshot")
                if (field !== selectedField || before.optLong("revision") != revision || !hasComposition(before)) return@enqueue
                publish(loaded.event("delete_composition", "revision" to revision))
                main.post { if (!closed) {
                    engineUndo = true
                    engineRedo = false
                    keys.undoAvailable = true
                } }
            }
        } else {
            val field = scopeField ?: return
            val target = scopeTarget ?: return
            if (field === selectedField && localDocument(field) == scopeCurrent && keys.snapshot.optLong("revision") == revision) {
                localUndo = field to field.text.toString()
                localRedo = null
                engineUndo = false
                engineRedo = false
                field.text.delete(target.start, target.end)
                field.setSelection(target.start)
                keys.undoAvailable = true
            }
            scopeOrigin = null
            scopeCurrent = null
            scopeTarget = null
            scopeField = null
        }
    }

    /**
     * Central dispatcher called by KeyboardView on the main thread. tone is reused per event: a
     * tone number for letters, a step count for drags and previews, and a stage for delete
     * actions.
     */
    fun action(name: String, data: String?, tone: Int, x: Float, y: Float) {
        if (closed) return
        // Emoji events are dropped while the emoji plugin is inactive.
        if (name in setOf("emoji", "emoji_commit", "emoji_category") && !FeaturePlugins.active(context, "emoji")) return
        val field = selectedField
        when (name) {
            "numbers", "english", "chinese" -> {
                keys.cancelGesture()
                if (name != "numbers") keys.english = name == "english"
                keys.keyLayout = if (name == "numbers") KeyLayout.NUMBERS else KeyLayout.LETTERS
                keys.panel = ""; keys.expanded = false; keys.invalidate()
            }
            "symbols" -> { keys.openSymbols(emptyList()); keys.invalidate() }
            "return_keys" -> { keys.panel = ""; keys.expanded = false; keys.invalidate() }
            "cursor_begin" -> {
                // The mode is fixed once per gesture: it moves the engine's composition cursor or
                // the field's own selection.
                cursorInComposition = hasComposition(keys.snapshot)
                cursorOrigin = if (cursorInComposition) keys.snapshot.optInt("cursor") else field.selectionStart.coerceAtLeast(0)
                cursorEnd = field.selectionEnd.coerceAtLeast(0)
                cursorField = field
                cursorDocument = localDocument(field)
                cursorExpected = cursorDocument
            }
            "cursor_commit" -> if (cursorInComposition) {
                // Only composition mode needs a commit; field mode has already moved the selection
                // during preview.
                val at = keys.cursorPreview ?: cursorOrigin
                enqueue { publish(it.event("move_cursor", "at" to at)) }
                keys.cursorPreview = null
            }
            "cursor_cancel" -> {
                // Restores the starting selection only if the document is still exactly as this
                // gesture left it.
                if (!cursorInComposition && field === cursorField && localDocument(field) == cursorExpected) field.setSelection(cursorOrigin, cursorEnd)
                cursorDocument = null; cursorExpected = null; keys.cursorPreview = null
            }
            "cursor_preview" -> if (cursorInComposition) {
                // Clamped to the raw length. Example: origin 3 and tone -5 give 0, and actual -3
                // differs from tone, so "已到开头" is shown.
                keys.cursorPreview = (cursorOrigin + tone).coerceIn(0, keys.snapshot.optString("raw").length)
                val actual = keys.cursorPreview!! - cursorOrigin
                keys.horizontalResult(actual, if (actual != tone) if (tone < 0) "已到开头" else "已到结尾" else "")
            } else {
                val original = cursorDocument ?: return
                if (field === cursorField && localDocument(field) == cursorExpected) {
                    // Moves tone steps from a collapsed cursor at the origin; actual is the
                    // grapheme count between the two points, signed like tone.
                    val at = original.copy(end = cursorOrigin).cursor(tone)
                    val actual = HintText.count(original.text.substring(at.coerceAtMost(cursorOrigin), at.coerceAtLeast(cursorOrigin))) * if (tone < 0) -1 else 1
                    keys.horizontalResult(actual, if (actual != tone) if (tone < 0) "已到开头" else "已到结尾" else "")
                    field.setSelection(at)
                    cursorExpected = localDocument(field)
                    keys.cursorContext = HintText.cursor(field.text.subSequence(0, at).toString(), field.text.subSequence(at, field.text.length).toString())
                } else { cursorExpected = null; keys.horizontalResult(0, "编辑位置已变化", false) }
            }
            "letter" -> if (keys.english) literal(data.orEmpty()) else enqueue { loaded ->
                val replacing = loaded.selectionActive
                publish(loaded.event("insert", "text" to data, "tone" to tone.takeIf { it > 0 }))
                main.post { if (!closed) { engineUndo = replacing; engineRedo = false; keys.undoAvailable = replacing } }
            }
            "english_letter" -> literal(data.orEmpty())
            "space" -> if (hasComposition(keys.snapshot)) select(keys.snapshot.optJSONArray("candidates")?.optJSONObject(0)?.optString("id")) else literal(" ")
            "enter" -> if (hasComposition(keys.snapshot)) select(null) else if (search) complete() else literal("\n")
            "symbol_category" -> { keys.selectCharacterCategory(data ?: "recent"); keys.invalidate() }
            "symbol_commit" -> literal(data.orEmpty())
            "alternate" -> literal(data.orEmpty())
            "emoji" -> { keys.panel = "emoji"; keys.openEmoji(emptyList()); keys.invalidate() }
            "emoji_category" -> {
                keys.selectCharacterCategory(data ?: "recent")
                keys.invalidate()
            }
            "emoji_commit" -> {
                // The activation is captured at key press; the emoji is inserted only if the
                // plugin still matches that activation on both threads.
                val activation = FeaturePlugins.activation(context, "emoji")
                literal(data.orEmpty()) { FeaturePlugins.matchesActivation(context, "emoji", activation) }
            }
            "literal" -> literal(data.orEmpty())
            "delete_begin" -> {
                beginDeleteAction(field)
                // deleteEnd caps later composition deletes at what the engine can remove.
                deleteRevision = keys.snapshot.optLong("revision"); deleteEnd = CompositionDeletion.available(keys.snapshot)
            }
            "delete_preview" -> if (scopeComposing) {
                // The third argument marks whether the captured revision is still current.
                keys.horizontalResult(tone.coerceIn(0, deleteEnd), if (tone > deleteEnd) "已到开头" else "", deleteRevision == keys.snapshot.optLong("revision"))
                keys.deletePreview = CompositionDeletion.preview(keys.snapshot, tone, deleteRevision)
            } else previewDeleteAction(3, tone)
            "delete_action" -> {
                // One-shot delete: begin, preview and commit together; stages 1 and 2 with nothing
                // available abort with a notice.
                beginDeleteAction(field)
                previewDeleteAction(tone)
                if (tone in 1..2 && keys.deletePreview?.available != true) {
                    notice("没有可删除的内容或编辑位置已变化")
                    cancelDeleteAction()
                    return
                }
                commitDeleteAction(tone)
            }
            "delete_action_begin" -> beginDeleteAction(field)
            "delete_action_preview" -> previewDeleteAction(tone)
            "delete_action_commit" -> commitDeleteAction(tone)
            "delete_cancel" -> cancelDeleteAction()
            "delete_commit", "backspace" -> {
                // Outside a composition, a positive drag commits the field range at stage 3, and
                // zero or negative cancels.
                if (name == "delete_commit" && !scopeComposing) {
                    commitDeleteAction(if (tone > 0) 3 else 0)
                    return
                }
                // Backspace always removes one step; a drag commit removes tone steps, checked
                // against the revision and cap captured at press.
                val count = if (name == "backspace") 1 else tone
                val commitRevision = deleteRevision
                val commitEnd = deleteEnd
                enqueue { loaded ->
                    val before = loaded.call("snapshot")
                    // With a composition, delete_commit needs a matching revision and positive
                    // counts; backspace deletes the engine selection if one exists, otherwise the
                    // visible units capped by what is available.
                    if (hasComposition(before)) {
                        if (name == "delete_commit") {
                            if (before.optLong("revision") != commitRevision || count <= 0 || commitEnd <= 0) return@enqueue
                            publish(loaded.event("delete_visible", "count" to count.coerceAtMost(commitEnd), "revision" to commitRevision))
                        } else if (before.optJSONObject("selection") != null) publish(loaded.event("delete", "count" to 1))
                        else {
                            val amount = count.coerceAtMost(CompositionDeletion.available(before))
                            if (amount <= 0) return@enqueue
                            publish(loaded.event("delete_visible", "count" to amount, "revision" to before.getLong("revision")))
                        }
                        main.post { if (!closed) { engineUndo = true; engineRedo = false; keys.undoAvailable = true } }
                    } else main.post { if (!closed && count > 0) {
                        val start = minOf(field.selectionStart, field.selectionEnd).coerceAtLeast(0)
                        val end = maxOf(field.selectionStart, field.selectionEnd).coerceAtLeast(start)
                        localUndo = field to field.text.toString()
                        localRedo = null
                        engineUndo = false
                        engineRedo = false
                        // A non-empty selection is deleted whole; otherwise count graphemes before
                        // the cursor. Example: "ab😀|" with count 1 removes the two UTF-16 units of
                        // the emoji.
                        val target = if (start != end) start else start - EditorGuard.graphemeSuffix(field.text.subSequence(0, start).toString(), count).length
                        field.text.delete(target, end)
                        keys.undoAvailable = true
                    } }
                }
            }
            "expand" -> { keys.expanded = true; keys.invalidate() }
            "menu", "hide" -> cancel()
            "collapse" -> { keys.panel = ""; keys.expanded = false; keys.invalidate() }
            "clear_tones" -> enqueue { loaded -> val units = loaded.call("snapshot").getJSONArray("units"); for (index in 0 until units.length()) if (!units.getJSONObject(index).isNull("tone")) loaded.event("clear_tone", "at" to index); publish(loaded.call("snapshot")) }
            "redo", "undo" -> if ((name == "undo" && engineUndo) || (name == "redo" && engineRedo)) enqueue { loaded -> publish(loaded.call(name)); main.post { if (!closed) { engineUndo = name == "redo"; engineRedo = name != "redo"; keys.undoAvailable = engineUndo } } }
            else if (name == "undo" && keys.snapshot.optJSONArray("selected")?.length()?.let { it > 0 } == true) enqueue { loaded -> val snapshot = loaded.call("snapshot"); publish(loaded.call("reopen_selected", "revision" to snapshot.getLong("revision"), "index" to snapshot.getJSONArray("selected").length() - 1)) }
            else if (!hasComposition(keys.snapshot)) {
                // Swaps text with the snapshot. Example: localUndo holds "ab" and the field shows
                // "abc"; undo sets "ab" and keeps "abc" as localRedo. The cursor always ends at
                // the end.
                val change = if (name == "undo") localUndo else localRedo
                if (change != null) {
                    val inverse = change.first to change.first.text.toString()
                    change.first.setText(change.second)
                    change.first.setSelection(change.first.length())
                    if (name == "undo") { localUndo = null; localRedo = inverse } else { localUndo = inverse; localRedo = null }
                    keys.undoAvailable = localUndo != null
                }
            }
            "mode" -> { if (keys.keyLayout == KeyLayout.NUMBERS) keys.keyLayout = KeyLayout.LETTERS else if (!hasComposition(keys.snapshot)) keys.english = !keys.english; keys.invalidate() }
            "input_tone", "input_segmentation", "input_segment", "input_reopen", "input_end" -> enqueue { loaded -> CompositionEdit.apply(loaded, name, data, tone)?.let { response -> publish(response, name in setOf("input_reopen", "input_segment", "input_segmentation", "input_end")); main.post { if (!closed) { engineUndo = name in setOf("input_tone", "input_segmentation"); engineRedo = false; keys.undoAvailable = engineUndo } } } }
            "candidate" -> select(data)
            "candidate_more" -> {
                // The paging state returns null when there is no request to make. Responses that
                // no longer apply are rejected by accept, and failures are reported through fail.
                val request = keys.candidatePages.request() ?: return
                enqueue { loaded ->
                    try {
                        val page = loaded.call("page", "revision" to request.revision, "offset" to request.offset, "limit" to 64)
                        main.post { if (!closed && keys.candidatePages.accept(request, page)) keys.invalidate() }
                    } catch (_: Exception) { main.post { if (!closed) { keys.candidatePages.fail(request); keys.invalidate() } } }
                }
            }
        }
    }

    /**
     * Only the first call acts. Queued enqueue and literal tasks return early once closed is set,
     * and the engine close is queued behind them, so it never runs during an in-flight engine
     * call.
     */
    override fun close() {
        if (closed) return
        closed = true
        context.getSharedPreferences("feature-plugins", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(pluginsListener)
        keys.cancelGesture()
        preview(null)
        worker.execute { engine?.close() }
        worker.shutdown()
    }
}
