package st.clest.ime

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import org.json.JSONArray
import org.json.JSONObject
import st.clest.interaction.EditHistory

/** Single-thread scheduler for input-owner work; cancelled tasks are removed from its queue. */
internal fun inputOwnerExecutor(
    factory: ThreadFactory,
): ScheduledThreadPoolExecutor =
    ScheduledThreadPoolExecutor(1, factory).apply {
        // Without this, cancelled delayed tasks would stay in the queue until their delay ran out.
        removeOnCancelPolicy = true
    }

/** Same contract as ClestImeService.openCardCurrent. */
internal fun isOpenCardCurrent(boundSession: Long, service: ClestImeService, revision: Long): Boolean =
    ClestImeService.openCardCurrent(boundSession, service, revision)

/** The edit a reading button runs: re-check, re-read the anchor, then select with that reading. */
internal fun readingEditAction(
    service: ClestImeService,
    boundSession: Long,
    anchor: EditorAnchor,
    candidateId: String,
    reading: String,
    revision: Long,
): suspend () -> Unit = OpenCardCandidateSelect(service, boundSession, anchor, candidateId, reading, revision)

/**
 * The input method: one keyboard view on an ImeSurface, an InputExecution that owns the engine on
 * its own worker thread, and a HostAdapter that reads and writes the editor on the main thread.
 * Every session gets a new epoch; work from an older epoch is dropped.
 */
class ClestImeService : InputMethodService() {
    internal class MotionRequest(val version: Long, val target: Int)

    /** Statistics context of one command: the session's ticket, statistics session and mode. */
    private class StatisticsBinding(
        val ticket: InputStatistics.Ticket?,
        val session: String,
        val mode: String,
        val recorded: Boolean,
    ) : CommandBinding {
        override fun <T> bind(block: () -> T): T = block()
    }

    @Volatile internal var epoch = 0L
    @Volatile internal var visible = false
    @Volatile internal var dead = false
    @Volatile internal var sensitive = false
    @Volatile internal var contextRevision = 0L
    @Volatile internal var hostComposition: HostComposition? = null
    internal var compositionHistory: HostUndo? = null
    internal var snapshot = JSONObject()
    internal var anchor: EditorAnchor? = null
    internal var savedAnchor: EditorAnchor? = null
    internal var draft: InputDraft? = null
    internal var pendingMotion: MotionRequest? = null
    internal var reportingMotion: Long? = null
    @Volatile internal var predictionSequence = 0L
    internal var predictionBatch: PredictionBatch? = null
    internal var predictionAnchor: EditorAnchor? = null
    internal var predictionRequestContext: String? = null
    internal var phraseState: ClipboardStore.State? = null
    internal var shortcutTextState: ClipboardStore.State? = null

    internal lateinit var keyboard: KeyboardView
    internal lateinit var root: ImeSurface
    internal lateinit var input: InputExecution
    internal lateinit var transport: HostAdapter
    internal lateinit var uiLane: ReplyLane
    internal lateinit var snapshotPublication: SnapshotPublication
    internal lateinit var inputTracker: InputHistoryTracker
    internal lateinit var aiSettings: AiSettings
    internal lateinit var aiEditor: AiEditorController
    private lateinit var aiRanker: AiClient
    private var aiRestore: HostUndo? = null
    internal val main = Handler(Looper.getMainLooper())
    internal val statisticsScope = ThreadLocal<CommandBinding?>()
    internal val predictionContext = PredictionContext()

    private lateinit var inputWorker: ScheduledThreadPoolExecutor
    private lateinit var inputLane: ReplyLane
    private lateinit var inputHistory: InputHistoryRepository
    private lateinit var statistics: InputStatistics.Repository
    private lateinit var clipboardRepository: ClipboardRepository
    private lateinit var clipboard: ClipboardController
    @Volatile private var inputThread: Thread? = null
    private val pasteSuggestions = PasteSuggestions()
    private var history: EditHistory.View<HostUndo>? = null
    private var teaching: String? = null
    private var editorAction: Int? = null
    private var statisticsSession = ""
    private var statisticsTicket: InputStatistics.Ticket? = null
    private var motionVersion = 0L
    private val actions = ArrayDeque<Pair<Long, suspend () -> Unit>>()
    private var actionRunning = false
    private var panelOpen = false
    private var cursorGesture: BoundRangeGesture? = null
    private var cursorOrigin = 0
    private var cursorRevision = -1L
    private var cursorInComposition = false
    private var deleteGesture: BoundRangeGesture? = null
    private var scopeGesture: BoundDeleteGesture? = null
    private var deleteComposing = false
    private var deleteRevision = -1L
    private var clipboardTimestamp = 0L
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        clipboardTimestamp = System.currentTimeMillis()
        offerPaste()
    }

    // ---- lifecycle ----

    override fun onCreate() {
        super.onCreate()
        uiLane = ReplyLane(mainExecutor, ExecutionTrace.Role.UI)
        inputWorker = inputOwnerExecutor { runnable -> Thread(runnable, "cle.st-input").also { inputThread = it } }
        inputLane = ReplyLane(inputWorker, ExecutionTrace.Role.INPUT)
        snapshotPublication = SnapshotPublication { block -> main.post(block) }
        // The coordinator is InputExecution's owner lane: relative writes are issued from there.
        transport = HostAdapters.create({ currentInputConnection }, { epoch }, uiLane, inputLane)
        aiSettings = AiSettings(this)
        inputHistory = InputHistoryRepository(this)
        inputTracker = InputHistoryTracker(state = { inputHistory.current }, record = OnCreateRecord(inputHistory))
        statistics = InputStatistics.get(this)
        clipboardRepository = ClipboardRepository(this).also {
            it.observed = OnCreateUpdateQuickPhrases(this)
            it.run()
        }
        clipboard = ClipboardController(this, clipboardRepository, inputHistory, OnCreateNotice(this), OnCreateReadClipboardText(this), OnCreatePasteClipboard(this)) { teaching }
        input = InputExecution(
            worker = inputWorker,
            ownerLane = inputLane,
            hostPort = ExecutionHost(this),
            presentation = ClestImeExecutionPresentation(this),
            resources = AndroidInputResources(this),
            checkOwner = OnCreateRequireInputThread(this),
        )
        input.initialize()
        aiEditor = AiEditorController(
            context = this,
            settings = aiSettings,
            host = transport,
            epoch = { epoch },
            allowed = { !sensitive && !snapshot.hasComposition() },
            present = { view -> root.content(view); root.expand() },
            hide = { root.reset() },
            edited = { refreshMenuActions() },
            configure = { page -> openSettings(page) },
            previewChanged = { if (::keyboard.isInitialized) keyboard.aiTargetPreview = it },
            written = OnCreateRecordAiWrite(this),
            // The recent command is also what a key bound to 最近使用的 AI 指令 runs.
            recentChanged = { if (::keyboard.isInitialized) { keyboard.recentAiCommand = it; keyboard.shortcuts = shortcuts() } },
        )
        aiRanker = AiClient(aiSettings)
        getSystemService(ClipboardManager::class.java)?.addPrimaryClipChangedListener(clipListener)
    }

    override fun onCreateInputView(): View {
        keyboard = KeyboardView(this, OnCreateInputViewAction(this))
        root = ImeSurface(this, keyboard, OnCreateInputViewPanelBack(this)) { keyboard.invalidate(); aiEditor.dismiss() }
        keyboard.status = if (input.resourcesReady) "" else "正在准备输入"
        applyKeyboardSettings()
        return root
    }

    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onComputeInsets(outInsets: Insets) {
        if (::root.isInitialized) root.computeInsets(outInsets) else super.onComputeInsets(outInsets)
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        if (!::keyboard.isInitialized) return
        epoch += 1
        val session = epoch
        sensitive = !FieldPolicy.from(info.inputType, info.imeOptions).learn
        visible = true
        contextRevision = 0L
        hostComposition = null
        compositionHistory = null
        anchor = null
        savedAnchor = null
        pendingMotion = null
        cursorGesture = null
        history = null
        snapshot = JSONObject()
        clearPredictions()
        predictionContext.clear()
        inputTracker.end()
        transport.invalidate()
        transport.bind("${info.packageName}:${info.fieldId}")
        teaching = TutorialSession.capture(info)
        statisticsSession = UUID.randomUUID().toString()
        statisticsTicket = statistics.ticket()
        editorAction = (info.imeOptions and EditorInfo.IME_MASK_ACTION).takeIf {
            info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0 &&
                it != EditorInfo.IME_ACTION_NONE && it != EditorInfo.IME_ACTION_UNSPECIFIED
        }
        configureKeyboard(info)
        // The lessons' full-pinyin field takes full pinyin; a double pinyin drill's field takes double pinyin in the chosen scheme.
        val configuration = DoublePinyinSchemes.configuration(this).let { chosen ->
            when {
                TutorialSession.fullPinyinPractice(info) -> chosen.copy(doublePinyin = false, fullPinyin = true)
                TutorialSession.training(info) || TutorialSession.practiceField(info) -> chosen.copy(doublePinyin = true, fullPinyin = false)
                else -> chosen
            }
        }
        val hints = OnStartInputViewHints(
            inputPluginVersion(), this, JSONObject(configuration.scheme), DoublePinyinSchemes.learningKey(this), session,
        )
        input.openSession(session, configuration) { hints() }
        aiEditor.serviceChanged()
        offerPaste()
        // The daily update check; its result shows as a dot on 设置 in the menu.
        AppUpdates.check(this)
        TutorialSession.takePanel(info)?.let { openPanel(it) }
        refreshMenuActions()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        finishSession()
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        finishSession()
        super.onFinishInput()
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        if (::root.isInitialized) root.reset()
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        if (!visible || dead) return
        // Our own edits settle their anchor before the editor reports them; anything else moved the
        // editor under us.
        val own = transport.awaitingEditReceipt || savedAnchor?.let {
            minOf(it.start, it.end) == minOf(newSelStart, newSelEnd) && maxOf(it.start, it.end) == maxOf(newSelStart, newSelEnd)
        } == true
        if (own) return
        contextRevision += 1
        hostComposition = null
        compositionHistory = null
        anchor = null
        clearPredictions()
        predictionContext.clear()
        inputTracker.end()
        uiEdit { aiEditor.hostChanged() }
        refreshMenuActions()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && ::root.isInitialized && (panelOpen || keyboard.panel.isNotEmpty())) {
            when {
                root.dismissCandidateMenu() -> Unit
                panelOpen -> root.reset()
                else -> { keyboard.panel = ""; keyboard.invalidate() }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        dead = true
        visible = false
        getSystemService(ClipboardManager::class.java)?.removePrimaryClipChangedListener(clipListener)
        input.close()
        aiEditor.close()
        aiRanker.close()
        transport.close()
        clipboard.close()
        clipboardRepository.close()
        inputHistory.close()
        main.removeCallbacksAndMessages(null)
        closeResource(inputWorker)
        super.onDestroy()
    }

    private fun finishSession() {
        if (!visible) return
        visible = false
        input.resetSession(epoch, sensitive)
        aiEditor.finishSession()
        if (::keyboard.isInitialized) {
            root.reset()
            keyboard.cancelGesture()
        }
        pendingMotion = null
        cursorGesture = null
        transport.invalidate()
        statistics.boundary()
        inputHistory.flush()
    }

    // ---- threads ----

    internal fun requireInputThread() {
        check(Thread.currentThread() === inputThread) { "输入线程之外的调用" }
    }

    /** Runs block on the UI lane inside a frame, directly when already there. */
    internal suspend fun <T> onPresentation(block: suspend () -> T): T =
        if (uiLane.isCurrent()) block() else uiLane.call(block = block)

    /** Starts a host-editing coroutine on the UI lane, bound to the current epoch. */
    internal fun uiEdit(block: suspend () -> Unit) {
        val session = epoch
        uiLane.start<Unit>(live = { !dead && session == epoch }, done = ::reportFailure, block = block)
    }

    internal fun <T> withStatistics(binding: CommandBinding?, block: () -> T): T {
        val previous = statisticsScope.get()
        statisticsScope.set(binding)
        try {
            return binding?.bind(block) ?: block()
        } finally {
            statisticsScope.set(previous)
        }
    }

    private fun reportFailure(result: Result<Unit>) {
        val error = result.exceptionOrNull() ?: return
        if (error is CancellationException || error is kotlin.coroutines.cancellation.CancellationException) return
        Log.w("ClestImeService", "action failed", error)
        notice("操作未完成，请重试")
    }

    // ---- actions ----

    internal fun onAction(name: String, data: String?, target: Int, x: Float, y: Float) {
        if (dead) return
        if (name in MOTIONS) {
            // Preview motions are coalesced: a waiting one takes the newest target.
            val waiting = pendingMotion != null
            pendingMotion = MotionRequest(++motionVersion, target)
            if (!waiting) enqueue { pendingMotion?.let { latest -> AcceptedMotionAction(this, latest, name, data, x, y)() } }
            return
        }
        enqueue { onActionJob(name, data, target, x, y) }
    }

    /** Actions run one after another, so a commit never overtakes the preview before it. */
    private fun enqueue(job: suspend () -> Unit) {
        val session = epoch
        actions.addLast(session to job)
        if (!actionRunning) runNextAction()
    }

    private fun runNextAction() {
        val (session, job) = actions.removeFirstOrNull() ?: return
        actionRunning = true
        uiLane.start<Unit>(live = { !dead && session == epoch }, done = { result ->
            actionRunning = false
            reportFailure(result)
            runNextAction()
        }, block = job)
    }

    /** Turns one keyboard action into its edit intent or panel change. */
    internal suspend fun performAction(name: String, data: String?, target: Int, x: Float, y: Float) {
        if (dead || !::keyboard.isInitialized) return
        val keys = keyboard
        val teaching = teaching
        // Key presses and backspaces count in the statistics like the other actions.
        if (name in setOf("letter", "english_letter", "literal", "space", "enter", "backspace")) {
            recordStatistics(actions = mapOf((if (name == "backspace") "backspace" else "keys") to 1L))
        }
        when (name) {
            "chinese", "english", "numbers" -> {
                keys.cancelGesture()
                if (name != "numbers") keys.english = name == "english"
                keys.keyLayout = if (name == "numbers") KeyLayout.NUMBERS else KeyLayout.LETTERS
                keys.panel = ""
                keys.expanded = false
                keys.invalidate()
                TutorialSession.emit(teaching, name)
            }
            "mode" -> {
                if (keys.keyLayout == KeyLayout.NUMBERS) keys.keyLayout = KeyLayout.LETTERS
                else if (!snapshot.hasComposition()) keys.english = !keys.english
                keys.invalidate()
            }
            "symbols" -> openPanel("symbols")
            "emoji" -> if (FeaturePlugins.active(this, "emoji")) { openPanel("emoji"); TutorialSession.emit(teaching, "emoji_opened") }
            "emoji_category", "symbol_category" -> { keys.selectCharacterCategory(data ?: "recent"); keys.invalidate() }
            "return_keys", "collapse" -> { keys.panel = ""; keys.expanded = false; keys.invalidate() }
            "expand" -> { keys.expanded = true; keys.invalidate(); TutorialSession.emit(teaching, "expanded") }
            "menu" -> { keys.panel = "menu"; refreshMenuActions(); keys.invalidate() }
            "hide" -> requestHideSelf(0)
            // With a newer release waiting, settings opens on the update screen.
            "settings" -> if (keys.getUpdateAvailable()) AppNavigation.open(this, true) else openSettings(null)
            "switch" -> if (!switchToNextInputMethod(false)) {
                getSystemService(android.view.inputmethod.InputMethodManager::class.java)?.showInputMethodPicker()
            }
            "letter" -> if (keys.english) literal(data.orEmpty(), verified = { performActionUppercase(data, teaching.orEmpty()) })
                else submit(EditIntent.Letter(data.orEmpty(), target, x, y, teaching, SystemClock.elapsedRealtimeNanos()))
            "english_letter" -> literal(data.orEmpty(), verified = { performActionUppercase(data, teaching.orEmpty()) })
            "literal" -> literal(data.orEmpty(), verified = { performActionNumber(data?.all(Char::isDigit) == true, teaching.orEmpty()) })
            "alternate", "symbol_commit", "emoji_commit" -> {
                if (name == "emoji_commit" && !FeaturePlugins.active(this, "emoji")) return
                // A pick on the letter keyboard (the up-swipe tiers of 符号 / 表情) is a quick one; the panels' taps are not.
                val quick = keys.panel.isEmpty()
                // Recents change the keyboard, so they are remembered on the UI lane.
                literal(data.orEmpty(), plain = false, verified = { onPresentation { performActionRemember(name, this, data, teaching.orEmpty(), quick) } })
            }
            "space" -> submit(EditIntent.Finish(true, null, teaching))
            "enter" -> submit(EditIntent.Finish(false, editorAction, teaching))
            "backspace" -> submit(EditIntent.Backspace)
            "clear_tones" -> submit(EditIntent.ClearTones)
            "input_segment", "input_tone", "input_segmentation", "input_reopen", "input_end" ->
                submit(EditIntent.Composition(name, data, target, teaching))
            "input_segmentation_menu", "input_segmentation_close" -> keys.invalidate()
            "candidate" -> {
                val id = data ?: return
                val at = readAnchor(epoch) ?: return invalidateComposition()
                selectCandidate(id, anchor = at)
            }
            "prediction" -> predictionBatch?.let { batch ->
                submit(EditIntent.Prediction(batch, data?.toIntOrNull() ?: return, predictionSequence))
            }
            "candidate_more" -> keys.candidatePages.request()?.let { submit(EditIntent.Page(it)) }
            "card" -> openCard(data ?: return)
            "cursor_begin" -> beginCursor()
            "cursor_preview" -> previewCursor(target)
            "cursor_commit" -> commitCursor(target)
            "cursor_cancel" -> cancelCursor()
            "cursor_left", "cursor_right" -> {
                val document = transport.captureDocument(epoch) ?: return
                // A selection collapses to its edge on that side; a caret moves one character.
                val at = when {
                    document.start != document.end && name == "cursor_left" -> minOf(document.start, document.end)
                    document.start != document.end -> maxOf(document.start, document.end)
                    else -> document.cursor(if (name == "cursor_left") -1 else 1)
                }
                transport.selectDocument(epoch, document, at, at)?.let { anchor = EditorGuard.fromDocument(it); savedAnchor = anchor }
                refreshMenuActions()
            }
            "delete_begin" -> beginDelete()
            "delete_preview" -> previewDelete(target)
            "delete_commit" -> commitDelete(target)
            "delete_cancel" -> cancelDelete()
            "delete_action_begin" -> beginDeleteAction()
            "delete_action_preview" -> previewDeleteAction(target)
            "delete_action_commit" -> commitDeleteAction(target)
            "delete_action" -> {
                beginDeleteAction()
                previewDeleteAction(target)
                commitDeleteAction(target)
            }
            "undo", "redo" -> {
                val view = history
                submit(EditIntent.History(name == "redo", if (name == "redo") view?.redo else view?.undo, teaching))
            }
            "paste" -> readClipboardText().takeIf { it.isNotEmpty() }?.let { text -> pasteClipboard(text) { refreshMenuActions() } }
            "paste_suggestion" -> {
                val text = readClipboardText()
                if (text.isNotEmpty()) pasteClipboard(text) { if (it) main.post { uiEdit { performActionDismissPaste(data, this) } } }
            }
            "dismiss_paste" -> performActionDismissPaste(data, this)
            "select_all" -> {
                val outcome = transport.selectAll(epoch)
                if (outcome.verified) { anchor = outcome.after; savedAnchor = anchor }
                refreshMenuActions()
            }
            "copy_selection", "cut_selection" -> {
                val at = readAnchor(epoch) ?: return
                if (at.selected.isEmpty()) return
                getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(android.content.ClipData.newPlainText("text", at.selected))
                // The cut goes the way a paste does, so that 撤销 puts the text back.
                if (name == "cut_selection") submit(EditIntent.Paste("", at, snapshot.optLong("revision"), "manual", !sensitive, { true }) { refreshMenuActions() })
                else refreshMenuActions()
            }
            "phrase_commit" -> {
                val phrase = keys.quickPhrases.firstOrNull { it.id == data } ?: return
                literal(phrase.text, source = "common", plain = false)
            }
            "draft" -> restoreDraft()
            "dismiss_draft" -> { draft = null; keys.setDraftToken(null) }
            "phrases", "clipboard" -> clipboard.open(root, name)
            "ai_begin" -> keys.setPreview(aiEditor.begin(data).orEmpty())
            "ai_preview" -> if (data == "cancel") keys.setPreview("") else {
                val status = aiEditor.preview(data ?: "default", target).orEmpty()
                keys.setPreview(status)
                if (data == "selection") horizontalResult(target, status)
            }
            "ai_commit" -> { keys.setPreview(""); finishAi(data ?: "default") }
            "ai_cancel" -> { keys.setPreview(""); aiEditor.dismiss() }
            "ai_restore" -> submit(EditIntent.History(false, aiRestore ?: return, teaching))
            "ai_full", "ai_selection" -> {
                val scope = if (name == "ai_full") "full" else "selection"
                if (aiEditor.begin(data, scope) != null) finishAi(scope)
            }
            "shortcut" -> runShortcut(data ?: return)
        }
    }

    /** Ends the AI key's choice on [scope]; the whole text taken is the full-text lesson's event. */
    private suspend fun finishAi(scope: String) {
        if (aiEditor.finish(scope) && scope == "full") TutorialSession.emit(teaching, "ai_scope_full")
    }

    /** Every slot's saved bindings, each resolved for its own layout (the en: slots for English). */
    private fun shortcuts() = PullUpShortcuts.resolve(this, phraseState, aiSettings, shortcutTextState)

    /**
     * Runs the first binding saved in a key's slot through the actions above. The slot is resolved again: an
     * empty slot, a binding changed since the keyboard drew it and one that can't run now are dropped.
     */
    private suspend fun runShortcut(slot: String) {
        val resolved = shortcuts()
        val entries = resolved[slot].orEmpty()
        val choice = entries.firstOrNull() ?: return dropEmptyShortcut()
        if (keyboard.shortcuts[slot] != entries) {
            keyboard.shortcuts = resolved
            return dropChangedShortcut()
        }
        if (choice.unavailable.isNotEmpty()) {
            notice(choice.unavailable)
            return dropUnavailableShortcut()
        }
        val binding = choice.binding
        when {
            // Copy, cut, delete and select act on their scope's range: previewed as a selection, then committed.
            KeyActionCatalog.scoped(binding) -> {
                val gesture = transport.beginActionGesture(epoch, binding) { text ->
                    getSystemService(ClipboardManager::class.java)?.setPrimaryClip(android.content.ClipData.newPlainText("text", text))
                }
                if (gesture?.preview() != true) {
                    gesture?.cancel()
                    notice("当前范围没有文字")
                    return dropUnavailableShortcut()
                }
                submit(EditIntent.ScopedShortcut(slot, entries, binding, gesture, epoch, snapshot.optLong("revision"), FeaturePlugins.generation(this), teaching))
            }
            binding.kind == "alternate" -> performAction("alternate", choice.label, 0, 0f, 0f)
            binding.kind == "symbol" -> performAction("symbol_commit", choice.label, 0, 0f, 0f)
            binding.kind == "emoji" -> performAction("emoji_commit", binding.id, 0, 0f, 0f)
            binding.kind == "uppercase" -> performAction("english_letter", binding.id.uppercase(), 0, 0f, 0f)
            choice.phrase != null -> literal(choice.phrase.text, source = "common", plain = false)
            binding.kind == "panel" -> when (binding.id) {
                "library" -> clipboard.open(root, if (binding.argument == "copied") "clipboard" else "phrases")
                "menu" -> performAction("menu", null, 0, 0f, 0f)
                else -> {
                    openPanel(binding.id)
                    if (binding.argument.isNotEmpty()) keyboard.selectCharacterCategory(binding.argument)
                }
            }
            binding.kind in setOf("ai", "ai_panel") ->
                if (aiEditor.begin(choice.command?.id, binding.scope) != null) aiEditor.finish(binding.scope)
            // Edit and control ids name the actions above.
            else -> performAction(binding.id, null, 0, 0f, 0f)
        }
    }

    private fun literal(
        text: String,
        source: String = "manual",
        plain: Boolean = true,
        verified: suspend () -> Unit = {},
    ) {
        if (text.isEmpty()) return
        submit(EditIntent.Literal(text, true, source, verified, {}, plain))
    }

    private fun submit(intent: EditIntent) {
        val port = transport.prepareRelative(epoch, SubmitPort(this))
        input.submit(intent, statisticsBinding(), port)
    }

    private fun statisticsBinding(): CommandBinding {
        val mode = when {
            ::keyboard.isInitialized && keyboard.keyLayout == KeyLayout.NUMBERS -> "number"
            ::keyboard.isInitialized && keyboard.english -> "english"
            FeaturePlugins.active(this, "double_pinyin") -> if (DoublePinyinSchemes.mixed(this)) "mixed" else "double"
            else -> "full"
        }
        // Private fields and tutorials are never counted.
        return StatisticsBinding(statisticsTicket, statisticsSession, mode, !sensitive && teaching == null)
    }

    internal suspend fun cancelShortcut() {
        root.dismissCandidateMenu()
        keyboard.cancelGesture()
    }

    /** A scoped shortcut still belongs to a key the shortcut settings know. */
    internal fun shortcutAllowed(key: String): Boolean = visible && ShortcutAction.isKey(key)

    internal fun refreshMenuActions() {
        if (!::keyboard.isInitialized) return
        val selected = anchor?.selected.orEmpty()
        val disabled = mutableSetOf<String>()
        if (history?.undo == null) disabled += "undo"
        if (history?.redo == null) disabled += "redo"
        if (readClipboardText().isEmpty()) disabled += "paste"
        if (anchor != null && selected.isEmpty()) { disabled += "copy_selection"; disabled += "cut_selection" }
        keyboard.setDisabledTools(disabled)
        keyboard.setUpdateAvailable(AppUpdates.available(this))
        keyboard.invalidate()
        markAiSessionReady(epoch)
    }

    // ---- cursor ----

    private suspend fun beginCursor() {
        cursorInComposition = snapshot.hasComposition()
        if (cursorInComposition) {
            cursorOrigin = snapshot.optInt("cursor")
            cursorRevision = snapshot.optLong("revision")
        } else {
            cursorGesture = transport.beginRangeGesture(epoch, false)
        }
    }

    /**
     * Hands a horizontal preview's result to the keyboard, unless a newer motion came in while this
     * one ran (reportingMotion is the motion being run): that one reports its own, and this stale
     * count would pull the keyboard's steps back.
     */
    private fun horizontalResult(actual: Int, status: String = "", valid: Boolean = true) {
        if (reportingMotion == motionVersion) keyboard.horizontalResult(actual, status, valid)
    }

    private suspend fun previewCursor(steps: Int) {
        if (cursorInComposition) {
            val at = (cursorOrigin + steps).coerceIn(0, snapshot.optString("raw").length)
            keyboard.cursorPreview = at
            val actual = at - cursorOrigin
            horizontalResult(actual, if (actual != steps) if (steps < 0) "已到开头" else "已到结尾" else "")
            return
        }
        val gesture = cursorGesture ?: return horizontalResult(0, "编辑位置已变化", false)
        val moved = gesture.preview(epoch, steps)
        horizontalResult(gesture.steps, if (gesture.steps != steps) if (steps < 0) "已到开头" else "已到结尾" else "", moved)
        if (moved) {
            anchor = EditorGuard.fromDocument(gesture.current)
            savedAnchor = anchor
        }
    }

    private fun commitCursor(steps: Int) {
        if (cursorInComposition) {
            val at = keyboard.cursorPreview ?: return
            keyboard.cursorPreview = null
            submit(EditIntent.MoveCursor(cursorRevision, at - cursorOrigin, at))
        }
        cursorGesture = null
        contextRevision += 1
        refreshMenuActions()
        TutorialSession.emit(teaching, "cursor")
    }

    private suspend fun cancelCursor() {
        keyboard.cursorPreview = null
        cursorGesture?.cancel(epoch)
        cursorGesture = null
    }

    // ---- delete drag ----

    private suspend fun beginDelete() {
        deleteComposing = snapshot.hasComposition()
        deleteRevision = snapshot.optLong("revision")
        deleteGesture = if (deleteComposing) null else transport.beginRangeGesture(epoch, true)
    }

    private suspend fun previewDelete(steps: Int) {
        if (deleteComposing) {
            val available = CompositionDeletion.available(snapshot)
            horizontalResult(steps.coerceIn(0, available), if (steps > available) "已到开头" else "", deleteRevision == snapshot.optLong("revision"))
            keyboard.deletePreview = CompositionDeletion.preview(snapshot, steps, deleteRevision)
            return
        }
        val gesture = deleteGesture ?: return horizontalResult(0, "编辑位置已变化", false)
        val moved = gesture.preview(epoch, steps)
        horizontalResult(gesture.steps, if (gesture.steps < steps) "已到开头" else gesture.boundary, moved)
    }

    private fun commitDelete(steps: Int) {
        keyboard.deletePreview = null
        val gesture = deleteGesture
        deleteGesture = null
        when {
            deleteComposing -> if (steps > 0) submit(EditIntent.DeleteRange(
                steps, null, CompositionDeletion.available(snapshot), true, deleteRevision, "", teaching,
            ))
            gesture != null && gesture.valid && gesture.selectedText.isNotEmpty() -> submit(EditIntent.DeleteRange(
                gesture.steps, gesture.current, 0, false, deleteRevision, gesture.selectedText, teaching,
            ))
        }
    }

    private suspend fun cancelDelete() {
        keyboard.deletePreview = null
        deleteGesture?.cancel(epoch)
        deleteGesture = null
        TutorialSession.emit(teaching, "delete_cancelled")
    }

    // Delete by scope (held delete key slid up): 1 = paragraph, 2 = the whole text, or the composition.
    private suspend fun beginDeleteAction() {
        deleteComposing = snapshot.hasComposition()
        deleteRevision = snapshot.optLong("revision")
        scopeGesture = if (deleteComposing) null else transport.beginDeleteGesture(epoch)
    }

    private suspend fun previewDeleteAction(stage: Int) {
        if (deleteComposing) {
            keyboard.deletePreview = KeyboardView.DeletePreview(
                compositionStart = 0, compositionEnd = snapshot.optString("raw").length, available = stage in 1..2,
            )
            return
        }
        val gesture = scopeGesture ?: return run { keyboard.deletePreview = KeyboardView.DeletePreview(available = false) }
        val shown = gesture.preview(stage)
        keyboard.deletePreview = KeyboardView.DeletePreview(
            selectedText = gesture.target?.source.orEmpty(), available = shown && gesture.target != null,
        )
    }

    private suspend fun commitDeleteAction(stage: Int) {
        keyboard.deletePreview = null
        val gesture = scopeGesture
        scopeGesture = null
        if (stage !in 1..2 || (!deleteComposing && gesture?.target == null)) {
            gesture?.cancel()
            return
        }
        submit(EditIntent.DeleteScope(stage, gesture, deleteRevision, deleteComposing, teaching))
    }

    // ---- host edits ----

    internal suspend fun readAnchor(epoch: Long): EditorAnchor? =
        if (epoch != this.epoch || !visible) null else transport.readAnchor(epoch)

    /** Records the anchor that pipelined writes settled on, so the selection update they cause is ours. */
    internal fun settleHostObservation(anchor: EditorAnchor?) {
        if (anchor == null || anchor.epoch != epoch) return
        this.anchor = anchor
        savedAnchor = anchor
    }

    @JvmName("applyAnchor")
    internal fun setAnchor(value: EditorAnchor?) {
        anchor = value
    }

    internal fun invalidateComposition() {
        hostComposition = null
        compositionHistory = null
        contextRevision += 1
        submit(EditIntent.ClearComposition)
    }

    internal suspend fun updateCompositionHost(epoch: Long, text: String, finish: Boolean, expected: EditorAnchor?): EditOutcome {
        if (epoch != this.epoch || !visible) return EditOutcome(false, null, "输入会话已变化")
        val existing = hostComposition
        val origin = existing?.origin ?: expected
        val outcome = transport.updateComposition(epoch, existing, origin, text, finish)
        val after = outcome.after
        hostComposition = if (outcome.verified && !finish && text.isNotEmpty() && origin != null && after != null) {
            HostComposition(origin, after, text)
        } else null
        if (outcome.verified) {
            anchor = after
            savedAnchor = after
            if (finish && origin != null) {
                recordInput(origin, minOf(origin.start, origin.end), origin.selected, text, InputEditKind.NORMAL)
                recordStatistics("manual", text, origin.selected)
            }
        }
        return outcome
    }

    internal suspend fun replaceHost(
        epoch: Long,
        expected: EditorAnchor,
        replacement: String,
        deleteBefore: String = "",
        kind: InputEditKind = InputEditKind.NORMAL,
        record: Boolean = true,
        undoKind: String = "manual",
        queueAmbiguous: Boolean = false,
        operationKind: String = "manual",
        commit: ((EditOutcome) -> Unit)? = null,
        cancelled: (() -> Unit)? = null,
    ): EditOutcome {
        if (epoch != this.epoch || !visible) return EditOutcome(false, null, "输入会话已变化")
        transport.trackEdit(epoch).use {
            val (edit, _) = transport.executeEdit(
                permit = null,
                session = epoch,
                expected = expected,
                text = replacement,
                deleteBefore = deleteBefore,
                executed = commit?.let { accepted -> { result: HostEdit -> accepted(result.result) } },
                queued = cancelled.takeIf { commit != null && queueAmbiguous },
            )
            val outcome = edit?.result ?: EditOutcome(false, null, "输入位置或原文已变化")
            anchor = outcome.after
            savedAnchor = outcome.after
            if (outcome.verified && record) {
                recordInput(expected, minOf(expected.start, expected.end) - deleteBefore.length, deleteBefore + expected.selected, replacement, kind)
                recordStatistics(operationKind, replacement, deleteBefore + expected.selected)
            } else if (!outcome.verified) {
                inputTracker.end()
            }
            refreshMenuActions()
            return outcome
        }
    }

    internal suspend fun editHost(
        epoch: Long,
        bindingEpoch: Long?,
        before: String?,
        writes: RelativeWrites?,
        record: Boolean,
        undoKind: String,
        permit: RelativePermit?,
        commit: (HostEdit) -> Unit,
    ): HostEdit {
        val (edit, _) = transport.executeEdit(
            permit = permit,
            session = bindingEpoch ?: epoch,
            expected = null,
            text = before,
            series = writes,
            executed = commit,
        )
        val result = edit ?: HostEdit(null, "", EditOutcome(false, null, "输入位置或原文已变化"))
        publishHostEdit(epoch, result, foreground = before.orEmpty(), record = record, kind = InputEditKind.NORMAL, source = undoKind)
        return result
    }

    internal fun publishHostEdit(
        epoch: Long,
        edit: HostEdit,
        selection: Any? = null,
        foreground: String,
        record: Boolean,
        kind: InputEditKind,
        source: String,
    ) {
        if (epoch != this.epoch) return
        val after = edit.result.after
        if (edit.result.verified && after != null) {
            anchor = after
            savedAnchor = after
            val before = edit.before
            if (record && before != null) recordInput(before, minOf(before.start, before.end), edit.removed, foreground, kind)
            if (source.isNotEmpty()) recordStatistics(source, foreground, edit.removed)
        }
        refreshMenuActions()
    }

    internal fun recordInputDocument(document: AiDocument, start: Int, removed: String, inserted: String, kind: InputEditKind) {
        if (sensitive) return inputTracker.end()
        val ticket = inputTracker.prepare(epoch) { from, to ->
            val low = from - document.offset
            val high = to - document.offset
            if (low < 0 || high > document.text.length || low > high) null else document.text.substring(low, high)
        }
        inputTracker.accept(ticket, start, removed, inserted, kind)
    }

    private fun recordInput(before: EditorAnchor, start: Int, removed: String, inserted: String, kind: InputEditKind) {
        if (sensitive) return inputTracker.end()
        val ticket = inputTracker.prepare(epoch) { from, to -> InputHistoryTracker.readRange(currentInputConnection, before, from, to) }
        inputTracker.accept(ticket, start, removed, inserted, kind)
    }

    // ---- candidates, snapshot, draft ----

    internal suspend fun displaySnapshot(
        state: JSONObject,
        epoch: Long,
        started: Long = 0L,
        continueCandidates: Boolean = false,
        after: (suspend () -> Unit)? = null,
    ) {
        if (dead || epoch != this.epoch) return
        snapshot = state
        if (::keyboard.isInitialized) {
            if (started > 0L) keyboard.candidateStartedNanos = started
            keyboard.updateSnapshot(state, continueCandidates)
            keyboard.setDraftToken(draft?.token?.takeIf { !state.hasComposition() })
            rerankCandidates(state, epoch)
        }
        after?.invoke()
    }

    internal fun displayHistory(view: EditHistory.View<HostUndo>) {
        history = view
        if (!::keyboard.isInitialized) return
        keyboard.undoAvailable = view.undo != null
        keyboard.setAiRestoreAvailable(aiRestore != null && view.undo === aiRestore)
        refreshMenuActions()
    }

    internal fun rememberDraft(units: JSONArray) {
        val saved = InputDraft(units.toString())
        main.post { if (!dead) draft = saved }
    }

    internal fun draftCurrent(request: EditIntent.Draft): Boolean =
        request.session == epoch && visible && request.context == contextRevision && draft?.token == request.token

    private suspend fun restoreDraft() {
        val saved = draft ?: return
        submit(EditIntent.Draft(
            saved, saved.token, epoch, contextRevision, snapshot.optLong("session"), snapshot.optLong("revision"),
            readAnchor(epoch), true,
        ))
    }

    internal suspend fun selectCandidate(candidateId: String, reading: String? = null, anchor: EditorAnchor) {
        val raw = snapshot.optString("raw")
        val teaching = teaching
        val candidates = snapshot.optJSONArray("candidates")
        val picked = (0 until (candidates?.length() ?: 0)).map { candidates!!.getJSONObject(it) }.firstOrNull { it.optString("id") == candidateId }
        val full = picked != null && picked.optInt("end") == raw.length
        val prefix = picked != null && !full
        val toneAtPick = tonePracticePick(teaching, snapshot)
        submit(EditIntent.Commit(
            snapshot.optLong("revision"), anchor, candidateId, "",
            { selectCandidate(full, this, teaching, raw, prefix, toneAtPick) },
            SystemClock.elapsedRealtimeNanos(), reading,
        ))
    }

    /**
     * Long-press card of a candidate: its readings (asked of the engine) as buttons to pick with, then
     * copy, remember (it ranks first from now on) and the words learned in this session.
     */
    private suspend fun openCard(candidateId: String) {
        val session = epoch
        val revision = snapshot.optLong("revision")
        val host = readAnchor(session) ?: return invalidateComposition()
        val palette = UiStyle.palette(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.surface)
            val pad = UiStyle.dp(context, 12)
            setPadding(pad, pad, pad, pad)
        }
        val medium = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        submit(EditIntent.CandidateQuery(CandidateQueryKind.READINGS, session, revision, candidateId, OpenCardCheck(session, this, revision)) { payload ->
            openCardReadings(this, session, host, box, revision, palette, medium, candidateId, payload)
            if (!OpenCardCheck(session, this, revision)()) return@CandidateQuery
            val text = snapshot.optJSONArray("candidates")?.let { all ->
                (0 until all.length()).map(all::getJSONObject).firstOrNull { it.optString("id") == candidateId }?.optString("text")
            }.orEmpty()
            val actions = LinearLayout(this)
            fun action(label: String, run: () -> Unit) = actions.addView(android.widget.Button(this).apply {
                this.text = label
                isAllCaps = false
                setTextColor(palette.accent)
                background = UiStyle.ripple(context, palette.highlight, 12)
                UiStyle.onClick(this, { isAttachedToWindow && OpenCardCheck(session, this@ClestImeService, revision)() }, run)
            }, LinearLayout.LayoutParams(0, UiStyle.dp(this, 44), 1f))
            action("复制") {
                getSystemService(ClipboardManager::class.java)?.setPrimaryClip(android.content.ClipData.newPlainText("text", text))
                root.dismissCandidateMenu()
            }
            if (!sensitive) {
                action("记住并优先") { root.dismissCandidateMenu(); submit(EditIntent.RememberCandidate(session, revision, candidateId)) }
                action("本次已学词") {
                    submit(EditIntent.CandidateQuery(CandidateQueryKind.LEARNED, session, revision, candidateId, OpenCardCheck(session, this, revision)) { learned ->
                        openCardMenu(box, this, session, host, revision, learned)
                    })
                }
            }
            box.addView(actions)
            root.showCandidateMenu(box)
        })
    }

    // ---- predictions ----

    internal fun clearPredictions() {
        predictionSequence += 1
        predictionBatch = null
        predictionAnchor = null
        predictionRequestContext = null
        if (::keyboard.isInitialized) keyboard.setPredictions(null)
    }

    internal fun requestPredictions(epoch: Long, anchor: EditorAnchor, context: String) {
        if (epoch != this.epoch || sensitive) return
        val activation = FeaturePlugins.activation(this, "prediction") ?: return
        // The offer on the keys belongs to the previous request.
        clearPredictions()
        predictionAnchor = anchor
        predictionRequestContext = context
        input.queryPredictions(PredictionQuery(
            predictionSequence, epoch, snapshot.optLong("session"), snapshot.optLong("revision"), activation, anchor, context,
        ))
    }

    internal fun predictAfterCommit(epoch: Long, origin: EditorAnchor?, after: EditorAnchor, text: String) {
        if (epoch != this.epoch) return
        val activation = FeaturePlugins.activation(this, "prediction")
        if (activation == null || sensitive) { predictionContext.clear(); return }
        val context = predictionContext.accept(origin, after, text, activation)
        if (context.isEmpty()) clearPredictions() else requestPredictions(epoch, after, context)
    }

    internal fun predictionGuardCurrent(guard: PredictionGuard): Boolean =
        guard.epoch == epoch && visible && !sensitive &&
            snapshot.optLong("session") == guard.session && snapshot.optLong("revision") == guard.revision &&
            FeaturePlugins.matchesActivation(this, "prediction", guard.activation) &&
            guard.selection == predictionSequence && PersonalStore(this).currentStamp() == guard.personalStamp

    // ---- clipboard, phrases, recents ----

    internal fun readClipboardText(): String =
        getSystemService(ClipboardManager::class.java)?.primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()

    internal fun pasteClipboard(text: String, onResult: (Boolean) -> Unit) {
        val session = epoch
        uiEdit {
            val expected = readAnchor(session) ?: return@uiEdit onResult(false)
            val revision = snapshot.optLong("revision")
            submit(EditIntent.Paste(text, expected, revision, "paste", !sensitive, { session == epoch && visible }, onResult))
        }
    }

    internal fun updateQuickPhrases(state: ClipboardStore.State?) {
        phraseState = state
        if (!::keyboard.isInitialized) return
        keyboard.quickPhrases = state?.let(QuickPhrase::from).orEmpty()
        keyboard.shortcuts = shortcuts()
    }

    internal suspend fun dismissPaste(token: String) {
        pasteSuggestions.dismiss(token)
        keyboard.pasteToken = null
        keyboard.invalidate()
    }

    private fun offerPaste() {
        if (!::keyboard.isInitialized || !visible) return
        val offer = pasteSuggestions.offer(readClipboardText(), clipboardTimestamp, System.currentTimeMillis(), sensitive)
        keyboard.pasteToken = offer?.token
        keyboard.invalidate()
    }

    internal suspend fun rememberEmoji(value: String) {
        val before = EmojiSettings.recent(this)
        EmojiSettings.record(this, value, !sensitive)
        keyboard.recentEmoji = EmojiSettings.recent(this)
        input.rememberEmojiHistory(epoch, before)
    }

    internal suspend fun rememberSymbol(value: String) {
        val before = SymbolSettings.recent(this)
        SymbolSettings.record(this, value, !sensitive)
        keyboard.recentSymbols = SymbolSettings.recent(this)
        input.rememberSymbolHistory(epoch, before)
    }

    // ---- presentation ----

    internal fun notice(text: String) {
        if (::root.isInitialized) root.notice(text)
    }

    internal fun updatePanelBack(visible: Boolean) {
        panelOpen = visible
    }

    internal fun inputPluginVersion(): String =
        "${FeaturePlugins.generation(this)}:${FeaturePlugins.generation(this, "double_pinyin")}"

    internal fun applyDoublePinyinHints(scheme: JSONObject, learningKey: Boolean) {
        if (!::keyboard.isInitialized) return
        keyboard.doublePinyinScheme = scheme.takeIf { FeaturePlugins.active(this, "double_pinyin") }
        keyboard.learningKeyEnabled = learningKey
        keyboard.invalidate()
    }

    internal fun markAiSessionReady(epoch: Long) {
        if (epoch != this.epoch || !::keyboard.isInitialized) return
        val ai = FeaturePlugins.active(this, "ai")
        keyboard.showAiSlot = ai
        uiEdit {
            // The entry shows the default scope of the text the field holds now.
            val entry = if (ai) AiEntryState.from(transport.captureRegion(epoch)) else AiEntryState()
            keyboard.aiEntry = entry.forInput(sensitive, snapshot.hasComposition())
        }
        keyboard.invalidate()
    }

    /** With candidate enhancement on, the AI service's pick among the shown candidates is marked. */
    private suspend fun rerankCandidates(state: JSONObject, epoch: Long) {
        val candidates = state.optJSONArray("candidates") ?: return
        if (sensitive || state.optBoolean("decoding")) return
        val context = readAnchor(epoch)?.before.orEmpty()
        val current = { epoch == this.epoch && snapshot === state }
        aiRanker.rerank(candidates, context, current) { id ->
            keyboard.setAiId(id)
            keyboard.setAiCandidate((0 until candidates.length()).map(candidates::getJSONObject).first { it.optString("id") == id })
            keyboard.invalidate()
        }
    }

    internal fun recordStatistics(
        source: String? = null,
        text: String = "",
        removed: String = "",
        actions: Map<String, Long> = emptyMap(),
        candidateMetrics: Map<String, Long> = emptyMap(),
    ) {
        val binding = statisticsScope.get() as? StatisticsBinding ?: statisticsBinding() as StatisticsBinding
        if (!binding.recorded) return
        statistics.submit(binding.ticket, binding.session, binding.mode, source, text, removed, actions + candidateMetrics)
    }

    internal suspend fun recordAiWrite(result: AiWriteResult, beforeRange: AiTextRange, beforeText: String) {
        val document = result.after ?: return
        if (!result.verified) return
        recordInputDocument(document, beforeRange.start, beforeRange.source, beforeText, InputEditKind.NORMAL)
        // The replaced text can be put back from the keyboard (恢复原文) while this is the newest edit.
        val undo = HostUndo(EditorGuard.fromDocument(document), beforeText, beforeRange.source, null,
            compositionRevision = snapshot.optLong("revision"), documentAfter = document, session = epoch)
        aiRestore = undo
        input.setHistory(undo, epoch)
        TutorialSession.emit(teaching, "ai_replaced")
    }

    private fun configureKeyboard(info: EditorInfo) {
        val klass = info.inputType and InputType.TYPE_MASK_CLASS
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        val keys = keyboard
        keys.cancelGesture()
        keys.panel = ""
        keys.expanded = false
        keys.keyLayout = if (klass in setOf(InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME)) {
            KeyLayout.NUMBERS
        } else KeyLayout.LETTERS
        keys.english = klass == InputType.TYPE_CLASS_TEXT && variation in setOf(
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        )
        keys.enterLabel = when (editorAction) {
            EditorInfo.IME_ACTION_GO -> "前往"
            EditorInfo.IME_ACTION_SEARCH -> "搜索"
            EditorInfo.IME_ACTION_SEND -> "发送"
            EditorInfo.IME_ACTION_NEXT -> "下一项"
            EditorInfo.IME_ACTION_DONE -> "完成"
            else -> "↵"
        }
        keys.status = when {
            !input.resourcesReady -> "正在准备输入"
            sensitive -> "隐私输入"
            else -> ""
        }
        keys.pasteToken = null
        keys.setDraftToken(null)
        applyKeyboardSettings()
        keys.invalidate()
    }

    private fun applyKeyboardSettings() {
        val keys = keyboard
        keys.emojiEnabled = FeaturePlugins.active(this, "emoji")
        keys.libraryEntryVisible = FeaturePlugins.library(this)
        if (keys.emojiEnabled) keys.quickEmoji = EmojiSettings.load(this)
        keys.chineseSymbols = SymbolSettings.load(this, false)
        keys.englishSymbols = SymbolSettings.load(this, true)
        keys.recentEmoji = EmojiSettings.recent(this)
        keys.recentSymbols = SymbolSettings.recent(this)
        keys.quickPhrases = phraseState?.let(QuickPhrase::from).orEmpty()
        keys.shortcuts = shortcuts()
        keys.learningKeyEnabled = DoublePinyinSchemes.learningKey(this)
    }

    private fun openSettings(page: String?) {
        startActivity(Intent().setClassName(this, "st.clest.ime.SettingsActivity")
            .apply { if (page != null) putExtra("page", page) }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun openPanel(panel: String) {
        when (panel) {
            "emoji" -> { keyboard.panel = "emoji"; keyboard.openEmoji(EmojiSettings.recent(this)) }
            "symbols" -> { keyboard.panel = "symbols"; keyboard.openSymbols(SymbolSettings.recent(this)) }
        }
        keyboard.invalidate()
    }

    internal companion object {
        /** Preview motions; only the newest waiting one is run. */
        private val MOTIONS = setOf("cursor_preview", "delete_preview", "delete_action_preview", "ai_preview")

        /** A card built for this session and revision is still current. */
        fun openCardCurrent(boundSession: Long, service: ClestImeService, revision: Long): Boolean =
            !service.dead && service.visible && boundSession == service.epoch &&
                service.snapshot.optLong("revision") == revision
    }
}
