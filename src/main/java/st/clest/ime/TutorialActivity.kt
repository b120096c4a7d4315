/*
 * Runs one practice session for a lesson, switching between the modes "demo", "practice",
 * "success" and "blocked". render rebuilds the whole screen for the current mode and first tears
 * down the previous editor and any open session. In practice mode, bind opens a TutorialSession
 * and passes its token to the input method through the editor's private IME options. The session
 * reports events back through observed, which checks the editor text and selection against the
 * lesson's goal. Opening the keyboard waits, through the focus and layout observers and a posted
 * frame, until the editor is laid out and focused and the window has focus.
 */
package st.clest.ime

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.window.OnBackInvokedDispatcher

/** One independent practice session: set the scene, let the user act, then validate. */
class TutorialActivity : Activity() {
    /**
     * Replaced in onResume when Lessons.find returns a lesson that is not equal to this one.
     */
    private lateinit var lesson: Lesson
    private var lessonId = "free"
    private var field: EditText? = null
    /**
     * One of "demo", "practice", "success" or "blocked". render picks the screen from this value,
     * and render sets it to "blocked" itself when a prerequisite fails.
     */
    private var mode = "demo"
    private var succeeded = false
    /**
     * Token returned by the TutorialSession begin calls, or null when no session is open. unbind
     * ends the session and clears the token.
     */
    private var token: String? = null
    /**
     * Record earlier events that some lessons require before their final event, such as expanding
     * candidates before picking one. The "开始操作" button resets them.
     */
    private var sawTone = false; private var sawExpanded = false; private var sawInput = false
    private var sawEmoji = false
    private var tipPractice: TipPractice? = null
    private var feedback: TextView? = null
    private var complete: Button? = null
    private var nextTip: Button? = null
    private var taskLabel: TextView? = null
    /**
     * Step-indicator updater returned by AppUi.steps. It is set only on a non-free practice
     * screen, and observed moves it to step 2 on success.
     */
    private var updateStages: ((Int) -> Unit)? = null
    private var resumed = false
    /**
     * Set by showKeyboard. Cleared once showSoftInput succeeds, and also by render and onPause.
     */
    private var keyboardRequested = false
    /**
     * Means the editor still needs focus once it has on-screen space; layoutObserver acts on it.
     */
    private var focusPending = false
    /**
     * Keeps keyboardFrame from being posted more than once at a time.
     */
    private var keyboardPosted = false
    /**
     * Runs one animation frame after focus was requested and re-checks every condition, because
     * state can change between posting and running. If the input method does not yet treat this
     * editor as active, or showSoftInput returns false, it retries through openKeyboardWhenReady,
     * which posts again while keyboardRequested stays true.
     */
    private val keyboardFrame = object : Runnable {
        override fun run() {
            keyboardPosted = false
            val current = field ?: return
            if (!resumed || !keyboardRequested || mode != "practice" || !current.hasWindowFocus()) return
            if (!hasEditorSpace(current) || !current.hasFocus()) return
            val inputManager = getSystemService(InputMethodManager::class.java)!!
            if (inputManager.isActive(current) && inputManager.showSoftInput(current, InputMethodManager.SHOW_IMPLICIT)) {
                keyboardRequested = false
            } else {
                openKeyboardWhenReady()
            }
        }
    }
    /**
     * If the editor lost focus to nothing while it had zero size somewhere up its view chain,
     * focus is marked pending so the next layout pass can restore it.
     */
    private val focusObserver = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
        if (oldFocus === field && newFocus == null && !hasEditorSpace(oldFocus)) {
            focusPending = true
        }
    }
    /**
     * Runs on every layout pass. It puts focus back on the editor once it has size again and no
     * view holds focus, then retries the keyboard. Calling openKeyboardWhenReady more than once
     * does not post twice, because keyboardPosted guards the post.
     */
    private val layoutObserver = ViewTreeObserver.OnGlobalLayoutListener {
        val current = field
        if (focusPending && resumed && mode == "practice" && current != null && current.hasWindowFocus() &&
            currentFocus == null && hasEditorSpace(current)
        ) {
            focusPending = false
            current.requestFocus()
            if (keyboardRequested) openKeyboardWhenReady()
        }
        if (keyboardRequested) openKeyboardWhenReady()
    }

    /**
     * Also true for the fallback lesson, because lessonId is reset from lesson.id after the
     * lookup.
     */
    private val free: Boolean
        get() = lessonId == "free"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(focusObserver)
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutObserver)
        // The saved lesson wins over the intent extra, and "free" is used when neither is given.
        lessonId = savedInstanceState?.getString("lesson") ?: intent.getStringExtra("lesson") ?: "free"
        lesson = Lessons.find(this, lessonId)
            ?: Lesson(
                "free",
                "自由试打",
                "",
                "在这里写下你想说的话。"
            )
        // Keeps lessonId equal to the lesson that was actually loaded, including the fallback.
        lessonId = lesson.id
        // Only lesson and succeeded survive recreation. mode is derived again below.
        succeeded = savedInstanceState?.getBoolean("succeeded") ?: false
        // skip_demo is honoured only on a fresh start. A recreated, unfinished lesson returns to
        // the demo, and the free lesson always starts in practice.
        mode = if (free) {
            "practice"
        } else if (succeeded) {
            "success"
        } else if (savedInstanceState == null && intent.getBooleanExtra("skip_demo", false)) {
            "practice"
        } else {
            "demo"
        }
        // On API 33 and later, back is handled by a callback that simply finishes the activity.
        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { finish() }
        }
        render()
        // Marks the lesson as started only when it opens straight into practice. The demo path
        // marks it from its start button.
        if (!free && mode == "practice") {
            LearningProgress.mark(this, lessonId, "started")
            // TipPractice is built only for lessons that have a parent.
            tipPractice = lesson.parent?.let { TipPractice(lesson) }
        }
    }

    private fun completePractice() {
        // The result is RESULT_OK only after success; otherwise the activity finishes with the
        // default result.
        if (succeeded) setResult(RESULT_OK)
        finish()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        val refreshed = Lessons.find(this, lessonId)
        // A lesson with a code that Lessons.find no longer returns closes the activity.
        if (lesson.code.isNotEmpty() && refreshed == null) {
            finish()
            return
        }
        // Drop a completion that the progress store no longer holds.
        if (!free && succeeded &&
            LearningProgress.status(this, lessonId) != "completed") {
            succeeded = false
            mode = "demo"
            render()
        }
        // A changed lesson definition restarts at the demo and discards success.
        if (refreshed != null && refreshed != lesson) {
            lesson = refreshed
            mode = "demo"
            succeeded = false
            render()
        }
        // A cleared block restores the mode it replaced. Otherwise an unfinished lesson opens its
        // session through bind, and a finished one shows the success screen.
        val reason = prerequisite()
        if (reason == null) {
            if (mode == "blocked") {
                mode = if (free) "practice" else if (succeeded) "success" else "demo"
                render()
            } else {
                if (!succeeded) bind() else {
                    mode = "success"
                    render()
                }
            }
        } else {
            // render sees the reason again and sets mode to "blocked".
            render()
        }
        // The keyboard opens on resume for the free lesson, for skip_demo, or when it had already
        // been requested.
        if (mode == "practice" &&
            (free || keyboardRequested || intent.getBooleanExtra("skip_demo", false))
        ) {
            showKeyboard()
        }
    }

    /**
     * Drops pending keyboard work and ends the session, so no events arrive while the activity is
     * not in the foreground.
     */
    override fun onPause() {
        resumed = false
        keyboardRequested = false
        focusPending = false
        field?.removeCallbacks(keyboardFrame)
        keyboardPosted = false
        unbind()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && keyboardRequested) openKeyboardWhenReady()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("lesson", lessonId)
        outState.putBoolean("succeeded", succeeded)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The decor view's ViewTreeObserver may already be dead here, and removing listeners from
        // it would throw.
        val observer = window.decorView.viewTreeObserver
        if (observer.isAlive) {
            observer.removeOnGlobalFocusChangeListener(focusObserver)
            observer.removeOnGlobalLayoutListener(layoutObserver)
        }
        field?.removeCallbacks(keyboardFrame)
        keyboardPosted = false
        unbind()
        super.onDestroy()
    }

    /**
     * Walks from the editor up through its View parents and returns true only if every one, up to
     * the first parent that is not a View, has positive width and height. For example, a 300×80
     * editor inside a parent of height 0 gives false.
     */
    private fun hasEditorSpace(editor: View?): Boolean {
        if (editor == null) return false
        var view: View = editor
        while (view.width > 0 && view.height > 0) {
            val parent = view.parent
            if (parent is View) view = parent else return true
        }
        return false
    }

    private fun unbind() { TutorialSession.end(token); token = null }

    /**
     * Always ends the previous session first. A new session starts only while resumed, in
     * practice, unfinished and with all prerequisites met.
     */
    private fun bind() {
        unbind()
        if (mode != "practice" || succeeded || prerequisite() != null || !resumed) return
        if (free) {
            // The free lesson opens only a preview session, and only when an "open_panel" extra
            // names a panel.
            val panel = intent.getStringExtra("open_panel") ?: return
            token = TutorialSession.beginPreview(panel)
            field?.let {
                it.setPrivateImeOptions(token)
                // restartInput makes the input method read the editor info again, including the
                // new private options token.
                getSystemService(InputMethodManager::class.java)!!.restartInput(it)
            }
            return
        }
        // A lesson with a code uses beginDouble with that code, a lesson whose plugin is not
        // "double_pinyin" uses beginFull, and otherwise begin is used. All three forward events to
        // observed.
        token = when {
            lesson.code.isNotEmpty() -> TutorialSession.beginDouble(lesson.code) { observed(it) }
            lesson.plugin != "double_pinyin" -> TutorialSession.beginFull { observed(it) }
            else -> TutorialSession.begin { observed(it) }
        }
        field?.let {
            it.setPrivateImeOptions(token)
            getSystemService(InputMethodManager::class.java)!!.restartInput(it)
        }
    }

    /**
     * Returns a message for the user, or null. The checks run in order: keyboard enabled and
     * selected, feature active, recording for "copied" and "input", then AI configuration.
     */
    private fun prerequisite(): String? {
        if (!InputSetup.selected(this)) {
            return if (!InputSetup.enabled(this)) "请先启用 cle.st。" else "请先选择 cle.st。"
        }
        val plugin = lesson.plugin ?: return null
        if (!FeaturePlugins.active(this, plugin)) return "请先启用${FeaturePlugins.find(plugin)?.name ?: "这项功能"}。"
        if (plugin in setOf("copied", "input") &&
            !FeaturePlugins.recording(this, plugin)) return "请先开启记录。"
        if (plugin == "ai" && !AiSettings(this).configured()) return "请先连接 AI 服务。"
        return null
    }

    /**
     * Clears keyboard state, the session and every view reference before building, so later
     * callbacks never reach views from the previous screen.
     */
    private fun render() {
        focusPending = false
        keyboardRequested = false
        field?.removeCallbacks(keyboardFrame)
        keyboardPosted = false
        unbind()
        field = null
        feedback = null
        complete = null
        nextTip = null
        taskLabel = null
        updateStages = null
        val actions = AppUi.footer(this)
        val root = AppUi.screen(
            this,
            lesson.title,
            { finish() },
            if (free) null else actions
        )
        if (!free) {
            // The badge appears when double pinyin is active but this lesson practises full
            // pinyin.
            if (lesson.code.isEmpty() && lesson.plugin != "double_pinyin" &&
                FeaturePlugins.active(this, "double_pinyin")) {
                AppUi.badge(root, "全拼练习")
            }
        }

        val reason = prerequisite()
        if (reason != null) {
            mode = "blocked"
            AppUi.label(root, if (!InputSetup.selected(this)) "键盘尚未就绪" else "暂时无法练习", 26f)
            if (!free) root.addView(
                TutorialDemoView(this, lesson), LinearLayout.LayoutParams(-1, AppUi.dp(this, 220))
            )
            AppUi.label(root, reason, 15f, true)
            if (!InputSetup.selected(this)) {
                AppUi.button(if (free) root else actions, "设置输入法", true) {
                    startActivity(Intent(this, OnboardingActivity::class.java))
                }
            } else {
                AppUi.button(actions, "打开功能设置", true) {
                    startActivity(Intent(this, PluginActivity::class.java)
                        .putExtra("plugin", lesson.plugin)
                        .putExtra("configure", true))
                }
            }
            AppUi.button(root, "稍后练习") { skip() }
            return
        }

        if (mode == "success") {
            AppUi.steps(root, listOf("示范", "练习", "完成"), 2)
            root.addView(
                AppUi.icon(this, "check", 32),
                LinearLayout.LayoutParams(AppUi.dp(this, 40), AppUi.dp(this, 40)).apply {
                    topMargin = AppUi.dp(this@TutorialActivity, 24)
                }
            )
            AppUi.label(root, "练习完成", 28f)
            AppUi.label(root, lesson.brief, 14f, true)
            AppUi.button(actions, "完成练习", true) { completePractice() }
            offerTip(root)
            // Only the screen is reset here; the progress store is left unchanged.
            AppUi.button(root, "再练一次") {
                succeeded = false
                mode = "demo"
                render()
            }
            return
        }

        if (mode == "demo") {
            AppUi.steps(root, listOf("示范", "练习", "完成"), 0)
            val demo = TutorialDemoView(this, lesson)
            root.addView(demo, LinearLayout.LayoutParams(-1, AppUi.dp(this, 250)))
            AppUi.label(root, lesson.task, 15f, true)
            // Resets the per-attempt flags and the tip checker and records the start. It then
            // builds the practice screen and asks for the keyboard.
            AppUi.button(actions, "开始操作", true) {
                mode = "practice"
                sawTone = false; sawExpanded = false; sawInput = false; sawEmoji = false
                tipPractice = lesson.parent?.let { TipPractice(lesson) }
                LearningProgress.mark(this, lessonId, "started")
                render()
                showKeyboard()
            }
            AppUi.secondaryPair(root, "重播示范", { demo.replay() }, "稍后练习") { skip() }
            return
        }

        if (!free) updateStages = AppUi.steps(root, listOf("示范", "练习", "完成"), 1)
        if (!free) {
            taskLabel = AppUi.label(root, lesson.task, 16f)
        }
        if (lessonId == "copied") {
            AppUi.label(root, "复制示例会替换当前剪贴板。", 12f, true)
            // Puts COPY_SAMPLE on the clipboard; the "copied" lesson completes only when the
            // editor text equals it.
            AppUi.button(root, "复制练习示例") {
                getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("练习示例", COPY_SAMPLE))
                showFeedback("已复制 · 从「最近复制」点选插入。")
                showKeyboard()
            }
        }
        val input = EditText(this).apply {
            id = R.id.tutorial_input
            hint = if (free) "写点什么…" else "在这里练习"
            contentDescription = "练习输入框"
            minLines = 2
            maxLines = 3
            gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            if (lesson.code.isNotEmpty()) imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            // Stops the editor from restoring its own text, so each render starts again from
            // lesson.seed.
            isSaveEnabled = false
            AppUi.field(this)
            setText(lesson.seed)
            setSelection(text.length)
        }
        field = input
        root.addView(input, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(this@TutorialActivity, 12) })
        feedback = AppUi.label(root, "", 13f, true).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        if (!free) {
            // The button stays disabled until observed enables it, and the click checks succeeded
            // again.
            complete = AppUi.button(actions, "完成练习", true) { if (succeeded) completePractice() }.apply { isEnabled = false }
            if (lesson.plugin == "ai") {
                AppUi.row(root, "管理翻译指令", "没有「译为英文」时，从模板添加", "ai") {
                    startActivity(Intent(this, SettingsActivity::class.java).putExtra("page", "prompts"))
                }
            }
            offerTip(root)
            AppUi.secondaryPair(root, "重看示范", {
                mode = "demo"
                render()
            }, "稍后练习") { skip() }
        }
        // bind runs after field is set so the token reaches the new editor. focusPending lets the
        // first layout pass focus it.
        bind()
        focusPending = true
    }

    private fun showFeedback(message: String) {
        feedback?.text = message
        feedback?.visibility = View.VISIBLE
    }

    companion object {
        const val COMMON_SAMPLE = "谢谢，我看一下"
        const val COPY_SAMPLE = "周五下午三点开会"
    }

    private fun offerTip(root: LinearLayout) {
        // Offers the first follow-up lesson not yet completed. The button stays hidden until
        // success, and coded lessons show the follow-up's expected answer instead.
        val follow = Lessons.followups(this, lessonId)
            .firstOrNull { LearningProgress.status(this, it.id) != "completed" } ?: return
        nextTip = AppUi.button(root, "再试一招 · ${follow.title}") {
            startActivity(Intent(this, TutorialActivity::class.java).putExtra("lesson", follow.id))
        }.apply {
            visibility = if (succeeded) View.VISIBLE else View.GONE
            if (lesson.code.isNotEmpty()) text = "下一题 · ${follow.expected}"
        }
    }

    private fun showKeyboard() {
        keyboardRequested = true
        openKeyboardWhenReady()
    }

    /**
     * If the editor has no space yet, the work moves to layoutObserver through focusPending.
     * Otherwise it focuses the editor and posts keyboardFrame once.
     */
    private fun openKeyboardWhenReady() {
        val current = field ?: return
        if (!resumed || !keyboardRequested || mode != "practice" || !current.hasWindowFocus()) return
        if (!hasEditorSpace(current)) {
            focusPending = true
            return
        }
        focusPending = false
        current.requestFocus()
        if (current.hasFocus() && !keyboardPosted) {
            keyboardPosted = true
            current.postOnAnimation(keyboardFrame)
        }
    }

    private fun skip() {
        // "skipped" is recorded only for a non-free lesson that has not succeeded.
        if (!free && !succeeded) LearningProgress.mark(this, lessonId, "skipped")
        finish()
    }

    internal fun observed(event: String) {
        // Events are ignored after success, outside practice, or while a prerequisite is missing.
        if (succeeded || mode != "practice" || prerequisite() != null || !InputSetup.selected(this)) return
        val editor = field ?: return
        val value = editor.text.toString()
        if (event == "common_saved" && lessonId == "common") {
            showFeedback("已保存 · 点刚保存的回复，将它插入。")
        }
        if (event == "tone") sawTone = true
        if (event == "expanded") sawExpanded = true
        if (event == "emoji_opened") sawEmoji = true
        if (event == "candidate" && value == "你好") {
            sawInput = true
            if (lessonId == "input") showFeedback("从「最近输入」点选「你好」。")
        }
        // Each lesson completes on one specific event with a matching editor state. For example,
        // "cursor" needs the text unchanged from the seed and a collapsed selection at offset 2,
        // and "candidates" needs an earlier "expanded" event before a candidate leaves "你好".
        val done = when {
            lesson.code.isNotEmpty() -> event == "double_training" && value == lesson.expected
            lesson.parent != null -> tipPractice?.observe(
                event,
                value,
                editor.selectionStart,
                editor.selectionEnd
            ) == true
            lessonId == "cursor" -> event == "cursor" && value == lesson.seed &&
                editor.selectionStart == 2 && editor.selectionEnd == 2
            lessonId == "delete" -> event == "delete_range" && value == "今天"
            lessonId == "punctuation" -> event == "alternate" && value == "你好。"
            lessonId == "candidates" -> event == "candidate" && sawExpanded && value == "你好"
            lessonId == "tone" -> event == "tone_candidate" && sawTone && value == "你"
            lessonId == "double_pinyin" -> event == "double" && value == "你好"
            lessonId == "ai" -> event == "ai_replaced" && value.isNotBlank() && value != lesson.seed
            lessonId == "common" -> event == "common_inserted" && value.isNotBlank()
            lessonId == "input" -> sawInput && event == "library_input" && value == "你好你好"
            lessonId == "copied" -> event == "library_copied" && value == COPY_SAMPLE
            lessonId == "emoji" -> event == "emoji_commit" && sawEmoji && value.isNotBlank()
            else -> false
        }
        if (!done) {
            // Tip lessons refresh the task text with the checker's hint. The "input" lesson and
            // preparatory events show nothing, and every other event gets a retry message.
            when {
                lesson.parent != null -> taskLabel?.text = tipPractice?.hint ?: lesson.task
                lessonId == "input" || event in setOf("tone", "expanded", "emoji_opened", "common_saved") -> Unit
                else -> showFeedback(when (lessonId) {
                    "cursor" -> "让光标停在「喜」和「欢」之间。"
                    "delete" -> "选中「多余」两个字后松手。"
                    else -> "再试一次"
                })
            }
            return
        }
        succeeded = true
        LearningProgress.mark(this, lessonId, "completed")
        // Finishing "tip_history" with the core_delete extra also records "delete" as completed.
        if (lessonId == "tip_history" && intent.getBooleanExtra("core_delete", false)) {
            LearningProgress.mark(this, "delete", "completed")
        }
        // Only top-level lessons mark their feature plugin as complete.
        lesson.plugin?.let { if (lesson.parent == null) FeaturePlugins.complete(this, it) }
        taskLabel?.text = lesson.brief
        updateStages?.invoke(2)
        showFeedback("✓ 已完成")
        feedback?.setTextColor(AppUi.colors(this).accent)
        field?.background = AppUi.surface(this, AppUi.colors(this).highlight, 17)
        complete?.setCompoundDrawablesWithIntrinsicBounds(
            AppIcon(this, "check", AppUi.colors(this).onAccent, 18), null, null, null
        )
        complete?.compoundDrawablePadding = AppUi.dp(this, 8)
        complete?.isEnabled = true
        nextTip?.visibility = View.VISIBLE
    }
}
