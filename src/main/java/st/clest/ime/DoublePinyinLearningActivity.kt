/*
 * Runs a double pinyin typing drill: when the double pinyin plugin is active and this input method
 * is selected, it builds a card with a prompt word, its reading, an optional code strip and a
 * multi-line text box; otherwise it shows a screen that links to the missing setup step. Each
 * resume opens a TutorialSession practice token, hands it to the editor through private IME
 * options and registers observed as its callback, which marks the current prompt as typed. Showing
 * the keyboard is gated by the requested, resumed and window-focus flags and by the editor having
 * a size; the layout and focus listeners retry once it does.
 */
package st.clest.ime

import android.app.Activity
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

class DoublePinyinLearningActivity : Activity() {
    private var prompts: List<DoublePinyinLearning.Prompt> = emptyList()
    private var index = 0
    /**
     * True once the current prompt has been typed; observed then ignores events until the next
     * prompt or a scheme change resets it.
     */
    private var matched = false
    private var hints = false
    private var resumed = false
    /**
     * Set whenever the keyboard should be shown; openKeyboard clears it only after calling
     * showSoftInput, so each request leads to at most one show.
     */
    private var requested = false
    /**
     * Set when the editor could not take focus because it or an ancestor had zero size;
     * layoutObserver retries focus while this is set.
     */
    private var focusPending = false
    /**
     * String form of the scheme seen at the last resume; a different value reloads the prompts.
     */
    private var scheme = ""
    private var token: String? = null
    private var editor: EditText? = null
    private var reference: DoublePinyinCodeView? = null
    private var word: TextView? = null
    private var reading: TextView? = null
    private var focusLabel: TextView? = null
    private var badge: TextView? = null
    private var feedback: TextView? = null
    private var hintButton: Button? = null

    /**
     * Wraps index into the list, e.g. index 7 with 5 prompts gives prompt 2; prompts must be
     * non-empty, since x % 0 throws.
     */
    private val current get() = prompts[index % prompts.size]
    /**
     * When the editor loses focus to nothing because it has lost its size, focus is marked pending
     * so the layout listener can restore it once the editor is sized again.
     */
    private val focusObserver = ViewTreeObserver.OnGlobalFocusChangeListener { old, new ->
        if (old === editor && new == null && !hasSpace(old)) focusPending = true
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Only the position and hint toggle are restored; prompts are reloaded in onResume, where
        // index is reduced by the modulo in current.
        index = saved?.getInt("prompt") ?: 0
        hints = saved?.getBoolean("hints") ?: false
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(
            android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        ) { finish() }
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(focusObserver)
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutObserver)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (FeaturePlugins.active(this, "double_pinyin") && InputSetup.selected(this)) {
            val currentScheme = DoublePinyinSchemes.selected(this)
            val sameScheme = scheme == currentScheme.scheme.toString()
            scheme = currentScheme.scheme.toString()
            // The scheme is compared before being overwritten; the empty list on first resume also
            // forces a load.
            if (!sameScheme || prompts.isEmpty()) {
                prompts = DoublePinyinLearning.prompts(this)
                matched = false
            }
            // Builds the practice view only once; the setup branch clears editor so that a later
            // resume builds it again.
            if ((editor == null)) render()
            badge?.text = currentScheme.name
            updatePrompt()
            // Each resume starts a fresh session, since onPause ended the previous token.
            token = TutorialSession.beginPractice(::observed)
            TutorialSession.practiceTarget(token, current.code)
            editor?.let {
                // restartInput makes the input method read the new private options, which carry
                // the token.
                it.setPrivateImeOptions(token)
                getSystemService(InputMethodManager::class.java)!!.restartInput(it)
            }
            requested = true
            focusPending = true
            openKeyboard()
        } else {
            // Ends any running session and drops the editor, so observed and openKeyboard have no
            // view to act on.
            TutorialSession.end(token)
            token = null
            editor = null
            val root = AppUi.screen(this, "双拼练习场", this::finish)
            AppUi.label(root, if (!FeaturePlugins.active(this, "double_pinyin")) "请先启用双拼" else "请先选择 cle.st", 24f)
            if (!FeaturePlugins.active(this, "double_pinyin")) {
                AppUi.button(root, "前往双拼", true) {
                    startActivity(Intent(this, PluginActivity::class.java).putExtra("plugin", "double_pinyin"))
                }
            } else {
                AppUi.button(root, "设置输入法", true) {
                    startActivity(Intent(this, OnboardingActivity::class.java))
                }
            }
        }
    }

    override fun onPause() {
        resumed = false
        requested = false
        focusPending = false
        // Ending the session here stops events from arriving while paused; the flags above also
        // make observed and openKeyboard return early.
        TutorialSession.end(token)
        token = null
        reference?.stop()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) openKeyboard()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putInt("prompt", index)
        out.putBoolean("hints", hints)
        super.onSaveInstanceState(out)
    }

    override fun onDestroy() {
        TutorialSession.end(token)
        // Removing listeners from an observer that is no longer alive throws
        // IllegalStateException, so the check comes first.
        window.decorView.viewTreeObserver.takeIf { it.isAlive }?.apply {
            removeOnGlobalFocusChangeListener(focusObserver)
            removeOnGlobalLayoutListener(layoutObserver)
        }
        super.onDestroy()
    }

    private fun render() {
        val column = AppUi.column(this, 20).apply {
            setPadding(AppUi.dp(context, 20), AppUi.dp(context, 10), AppUi.dp(context, 20), AppUi.dp(context, 8))
            setBackgroundColor(AppUi.colors(context).background)
        }
        feedback = AppUi.text(this, "", 12f, true).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        column.addView(feedback, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = AppUi.dp(this@DoublePinyinLearningActivity, 10) })
        column.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Button(this@DoublePinyinLearningActivity).apply {
                hintButton = this
                AppUi.styleButton(this)
                // Neither button takes focus, so tapping it leaves focus in the editor.
                isFocusable = false
                UiStyle.onClick(this) { hints = !hints; updatePrompt(); requested = true; openKeyboard() }
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = AppUi.dp(context, 10) })
            addView(Button(this@DoublePinyinLearningActivity).apply {
                text = "下一个"
                AppUi.styleButton(this, true)
                isFocusable = false
                compoundDrawablePadding = AppUi.dp(context, 8)
                setCompoundDrawablesWithIntrinsicBounds(null, null, AppIcon(
                    this@DoublePinyinLearningActivity,
                    "arrow",
                    AppUi.colors(context).onAccent,
                    18,
                ), null)
                // Advancing wraps to the first prompt after the last, clears the match and points
                // the session at the new code.
                UiStyle.onClick(this) { index = (index + 1) % prompts.size; matched = false; updatePrompt(); TutorialSession.practiceTarget(token, current.code); requested = true; openKeyboard() }
            }, LinearLayout.LayoutParams(0, -2, 1.15f))
        })
        val root = AppUi.screen(this, "双拼练习场", this::finish, column).apply {
            setPadding(AppUi.dp(context, 20), AppUi.dp(context, 8), AppUi.dp(context, 20), AppUi.dp(context, 16))
        }
        val practice = AppUi.card(root, 20, true)
        badge = AppUi.text(this, "", 11f, true)
        practice.addView(badge)
        practice.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            word = AppUi.text(this@DoublePinyinLearningActivity, "", 30f).apply { contentDescription = "练习词" }
            addView(word, LinearLayout.LayoutParams(0, -2, 1f))
            reading = AppUi.text(this@DoublePinyinLearningActivity, "", 13f, true).apply { gravity = Gravity.END }
            addView(reading, LinearLayout.LayoutParams(-2, -2).apply { marginStart = AppUi.dp(context, 12) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(this@DoublePinyinLearningActivity, 14) })
        focusLabel = AppUi.text(this, "", 12f, true).apply { setTextColor(AppUi.colors(context).accent) }
        practice.addView(focusLabel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(this@DoublePinyinLearningActivity, 10) })
        reference = DoublePinyinCodeView(this).apply { visibility = View.GONE }
        // Height follows the font scale, e.g. 54 × 1.3 = 70.2, truncated to 70 dp.
        practice.addView(reference, LinearLayout.LayoutParams(-1, AppUi.dp(this, (54 * resources.configuration.fontScale).toInt())).apply { topMargin = AppUi.dp(this@DoublePinyinLearningActivity, 8) })
        editor = EditText(this).apply {
            id = R.id.tutorial_input
            hint = "输入这个词，或自由练习"
            contentDescription = "双拼练习输入框"
            minLines = 3
            maxLines = 6
            gravity = Gravity.TOP or Gravity.START
            // Typed text is not restored after recreation; each run starts with an empty box.
            isSaveEnabled = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            AppUi.field(this)
        }
        root.addView(editor, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(this@DoublePinyinLearningActivity, 4) })
    }

    private fun updatePrompt() {
        if (prompts.isEmpty()) return
        // The label shows at most the first two focus mappings, while the description read aloud
        // lists them all.
        focusLabel?.text = current.focus.take(2).joinToString(" · ")
        focusLabel?.contentDescription = "本词练习映射：${current.focus.joinToString("，")}"
        word?.text = current.text
        word?.contentDescription = "可选练习词：${current.text}"
        reading?.text = current.reading
        reference?.visibility = if (hints) View.VISIBLE else View.GONE
        reference?.show(current.code)
        hintButton?.text = if (hints) "收起编码" else "看编码"
        // Colour and text both switch on matched, so the green check appears only after a match.
        feedback?.text = if (matched) "✓ 已输入" else "按住「学习」看键位"
        feedback?.setTextColor(if (matched) AppUi.colors(this).accent else AppUi.colors(this).muted)
    }

    internal fun observed(event: String) {
        // Events are ignored unless the screen is resumed, no match has been made yet, the event
        // is the training event and setup is still complete.
        if (!resumed || matched || event != "double_training" || !FeaturePlugins.active(this, "double_pinyin") ||
            !InputSetup.selected(this)
        ) return
        val edited = editor ?: return
        val end = edited.selectionEnd
        // The caret must be collapsed and far enough in to hold the prompt; the text before it
        // must end with the prompt, e.g. prompt "双拼" and caret after "我会双拼" matches.
        if (edited.selectionStart == end && end >= current.text.length) {
            val text = edited.text.subSequence(0, end).toString()
            if (text.endsWith(current.text)) {
                matched = true
                updatePrompt()
            }
        }
    }

    private val layoutObserver = ViewTreeObserver.OnGlobalLayoutListener {
        // Refocuses the editor only if nothing else holds focus and it now has size; openKeyboard
        // then runs on every layout pass but returns early unless a show is requested.
        if (resumed && focusPending && currentFocus == null && editor?.let(::hasSpace) == true) {
            editor?.requestFocus()
            requested = true
        }
        openKeyboard()
    }

    // True when the view and every View ancestor have a nonzero size.
    private fun hasSpace(view: View?) = view != null && generateSequence(view) { it.parent as? View }
        .none { it.width <= 0 || it.height <= 0 }

    /**
     * Shows the soft keyboard for the editor once it is requested, the screen is resumed, the
     * window has focus and the editor has size; a missing size only marks focus pending for the
     * listeners.
     */
    private fun openKeyboard() {
        editor?.let { view ->
            if (!requested || !resumed || !view.hasWindowFocus()) return
            if (!hasSpace(view)) {
                focusPending = true
                return
            }
            focusPending = false
            view.requestFocus()
            // The show is posted so focus settles first; the checks are repeated because the state
            // can change before the post runs, and isActive confirms the input method is bound to
            // this view.
            view.post {
                if (editor === view && resumed && requested && view.hasWindowFocus() && view.context
                        .getSystemService(InputMethodManager::class.java)!!.isActive(view)
                ) {
                    // Cleared just before showing, so later layout passes do not show the keyboard
                    // again until a new request.
                    requested = false
                    view.context.getSystemService(InputMethodManager::class.java)!!
                        .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }
}
