/*
 * Runs one gesture lesson as a demo that can switch to a hands-on practice field, and watches
 * input events until the lesson's pass rule holds. startPractice hides the demo and shows the
 * field; resume then opens a TutorialSession whose token goes into the field's private IME
 * options, restarts input and asks for the keyboard. The flags resumed, practicing, completed and
 * requested gate nearly every path, and the window-wide focus and layout listeners keep retrying
 * focus and keyboard display until space exists. pause, showDemonstration, retry and observed all
 * end the session; destroy must be called to detach the window listeners.
 */
package st.clest.ime

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewTreeObserver
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** One bundled demonstration, its blind drill, and its completed state. */
class IntroPractice(
    private val activity: Activity,
    box: LinearLayout,
    private val lesson: Lesson,
    index: Int,
    initiallyCompleted: Boolean,
    private val onPresentationChanged: (Boolean) -> Unit,
    private val onCompleted: () -> Unit
) {
    private val demo = TutorialDemoView(activity, lesson, null, true)
    private val demoFrame = AppUi.column(activity).apply {
        background = AppUi.surface(activity, AppUi.colors(activity).background, 16)
    }
    private val practiceLabel = AppUi.text(activity, lesson.task, 14f).apply {
        setTextColor(AppUi.colors(activity).muted)
        visibility = if (lesson.id == "ai") GONE else VISIBLE
    }
    private lateinit var review: Button
    private var practicing = false
    /**
     * Drill field; its seed text and starting selection are rebuilt the same way in
     * restorePractice.
     */
    private val field = EditText(activity).apply {
        id = R.id.tutorial_input
        contentDescription = "练习输入框"
        // Turning off state saving keeps the system from restoring old typed text over the seed.
        isSaveEnabled = false
        minLines = 1
        maxLines = 2
        gravity = Gravity.TOP or Gravity.START
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        if (lesson.id != "ai") imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        AppUi.field(this)
        setText(lesson.seed)
        // The copy lesson starts with the whole seed selected (a 5-character seed gives selection
        // 0..5); every other lesson starts with the caret at the end.
        if (lesson.id == "copy" && text.isNotEmpty()) setSelection(0, text.length)
        else setSelection(text.length)
    }
    private val feedback = AppUi.text(activity, "", 13f, true).apply {
        visibility = GONE
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    /**
     * Current TutorialSession token, or null while no session is open; the non-null value is also
     * placed in the field's private IME options.
     */
    private var token: String? = null
    private var retryDialog: OnboardingSheet? = null
    private var resumed = false
    /**
     * Completion only counts if the caller says so and the stored progress also reads "completed".
     */
    var completed = initiallyCompleted && LearningProgress.status(activity, lesson.id) == "completed"
        private set

    /**
     * Walks from the field up through each View ancestor and reports false if any has zero width
     * or height, so a GONE field or a collapsed parent gives false; the walk stops at the first
     * parent that is not a View.
     */
    private fun hasSpace(): Boolean {
        var current: View? = field
        while (true) {
            val view = current ?: break
            if (view.width <= 0 || view.height <= 0) return false
            current = view.parent as? View
        }
        return true
    }

    private var requested = false
    private var focusPending = false
    private var keyboardPosted = false
    /**
     * Runs one animation frame after showKeyboard and asks the input method to show itself; if the
     * field is not yet the active input target or the request fails, it calls showKeyboard again,
     * which posts a new frame, until it succeeds or a gate fails.
     */
    private val keyboardFrame = object : Runnable {
        override fun run() {
            keyboardPosted = false
            if (!resumed || !practicing || completed || !requested || !field.hasWindowFocus() ||
                !hasSpace() || !field.hasFocus()) return
            val manager = activity.getSystemService(InputMethodManager::class.java)!!
            if (!manager.isActive(field) || !manager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)) {
                showKeyboard()
            } else requested = false
        }
    }

    fun showKeyboard() {
        if (!resumed || !practicing || completed || !requested || !field.hasWindowFocus() || !hasSpace()) return
        // Focus is forced only when a lost focus was recorded or nothing in the window has focus,
        // so focus held elsewhere is not taken.
        if (focusPending || activity.currentFocus == null) {
            field.requestFocus()
            focusPending = false
        }
        // keyboardPosted keeps at most one pending frame callback.
        if (field.hasFocus() && !keyboardPosted) {
            keyboardPosted = true
            field.postOnAnimation(keyboardFrame)
        }
    }
    /**
     * Marks focus as pending when the field loses focus to nothing while it has no space, so the
     * layout listener can return focus once space comes back.
     */
    private val focusObserver = ViewTreeObserver.OnGlobalFocusChangeListener { old, new ->
        if (old == field && new == null && !hasSpace()) focusPending = true
    }
    private val layoutObserver = ViewTreeObserver.OnGlobalLayoutListener {
        if (resumed && !completed && focusPending && field.hasWindowFocus() && activity.currentFocus == null && hasSpace()) {
            focusPending = false
            field.requestFocus()
        }
        // Each layout pass retries the keyboard while a request is still open.
        if (requested) showKeyboard()
    }

    init {
        if (index >= 0) {
            // index 0 gives the label "1 / 4"; a negative index shows no step label.
            AppUi.label(box, "基础手势 · ${index + 1} / 4", 12f, true)
        }
        if (lesson.id == "ai") AppUi.label(box, "✓  AI 已开启", 13f).apply {
            setTextColor(AppUi.colors(activity).accent)
        }
        val title = when (lesson.id) {
            "ai" -> "试着翻译一句"
            "punctuation" -> "下滑 H，输入句号"
            "delete" -> "删掉多余的字"
            "copy" -> "上滑 C，复制"
            "paste" -> "上滑 V，粘贴"
            else -> lesson.title
        }
        OnboardingUi.heading(box, title, if (lesson.id == "ai") "点 AI，选择「译为英文」。" else "")
        box.addView(practiceLabel, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = AppUi.dp(activity, 12)
        })
        review = Button(activity).apply {
            text = "看示范"
            AppUi.styleButton(this, small = true)
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            setPadding(0, 0, AppUi.dp(context, 12), 0)
            val icon = AppUi.colors(context).accent
            setCompoundDrawablesWithIntrinsicBounds(AppIcon(context, "play", icon, 17), null, null, null)
            compoundDrawablePadding = AppUi.dp(context, 8)
            visibility = GONE
            UiStyle.onClick(this) { showDemonstration() }
        }
        box.addView(review, LinearLayout.LayoutParams(-2, -2).apply {
            topMargin = AppUi.dp(activity, 4)
        })
        OnboardingUi.space(box, 24)
        demo.contentDescription = "${demo.contentDescription}。轻点示范可重播。"
        // Tapping the demo replays it only while the screen is resumed and the demo is showing.
        demo.setOnClickListener { if (resumed && !practicing) demo.replay() }
        demoFrame.addView(demo, LinearLayout.LayoutParams(-1, -2))
        box.addView(demoFrame, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = AppUi.dp(activity, 2)
            bottomMargin = AppUi.dp(activity, 12)
        })
        box.addView(field, LinearLayout.LayoutParams(-1, -2))
        // The field stays hidden until startPractice; the demo is shown first.
        field.visibility = GONE
        box.addView(feedback, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = AppUi.dp(activity, 8)
        })
        OnboardingUi.space(box, 20)
        activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(focusObserver)
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutObserver)
        // A lesson already completed skips practice, shows the done badge and reports completion
        // at once.
        if (completed) {
            field.visibility = GONE
            showCompleted()
            onCompleted()
        }
    }

    /**
     * Outside practice, resuming just replays the demo. In practice, any old session is ended
     * before a new one starts, so only one token is live, and nothing starts if the lesson is done
     * or the input method is not selected.
     */
    fun resume() {
        resumed = true
        if (!practicing) {
            demo.replay()
            return
        }
        if (completed || !InputSetup.selected(activity)) return
        TutorialSession.end(token)
        token = if (lesson.id == "ai") TutorialSession.beginFull(::observed)
        else TutorialSession.beginIntro(::observed)
        field.setPrivateImeOptions(token)
        LearningProgress.mark(activity, lesson.id, "started")
        // Restarting input lets the input method read the new token from the private IME options.
        activity.getSystemService(InputMethodManager::class.java)!!.restartInput(field)
        requested = true
        focusPending = true
        // Posting waits until the field is attached and laid out, so hasSpace can pass.
        field.post { showKeyboard() }
    }

    /**
     * Stops all keyboard retries and ends the session, but keeps practicing and the field text so
     * resume can continue the drill.
     */
    fun pause() {
        resumed = false
        requested = false
        focusPending = false
        field.removeCallbacks(keyboardFrame)
        keyboardPosted = false
        TutorialSession.end(token)
        token = null
        demo.stop()
    }

    fun startPractice() {
        if (completed || practicing) return
        practicing = true
        demo.stop()
        demoFrame.visibility = GONE
        field.visibility = VISIBLE
        review.visibility = VISIBLE
        onPresentationChanged(true)
        // When paused, the session starts on the next resume instead.
        if (resumed) resume()
    }

    private fun showDemonstration() {
        val wasResumed = resumed
        pause()
        // pause clears resumed, so it is restored here to keep the screen state while only the
        // session is dropped.
        resumed = wasResumed
        practicing = false
        activity.getSystemService(InputMethodManager::class.java)!!
            .hideSoftInputFromWindow(field.windowToken, 0)
        field.clearFocus()
        field.visibility = GONE
        demoFrame.visibility = VISIBLE
        review.visibility = GONE
        onPresentationChanged(false)
        if (resumed) demo.replay()
    }

    /**
     * The paste drill first checks the clipboard still holds its sample text; if not, a sheet asks
     * before overwriting the clipboard. retryDialog blocks a second sheet and is cleared by the
     * sheet's dismiss callback.
     */
    fun retry() {
        if (!resumed || !practicing || completed || retryDialog != null) return
        val existingClipboard = if (lesson.id == "paste") clipboardText() else null
        if (lesson.id == "paste" && existingClipboard != "周五下午三点见") {
            val dialog = OnboardingSheet(activity, "恢复粘贴示例？") { retryDialog = null }
            retryDialog = dialog
            AppUi.label(dialog.body, "将剪贴板替换为「周五下午三点见」，并清空本题练习框。", 14f, true)
            AppUi.button(dialog.actions, "替换并重来", true) {
                // State may have changed while the sheet was open, so the gates are checked again.
                if (!resumed || !practicing || completed) return@button
                activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(
                    ClipData.newPlainText("粘贴练习", "周五下午三点见")
                )
                dialog.dismiss()
                restorePractice()
            }
            OnboardingUi.textAction(dialog.actions, "取消") { dialog.cancel() }
            dialog.show()
        } else restorePractice()
    }

    /**
     * Ends the session and clears keyboard state before rewriting the text, so events from the
     * reset are not judged, then resume opens a fresh session.
     */
    private fun restorePractice() {
        if (!resumed || !practicing || completed) return
        TutorialSession.end(token)
        token = null
        requested = false
        focusPending = false
        field.removeCallbacks(keyboardFrame)
        keyboardPosted = false
        // Composing spans are removed first so the input method's composition does not carry over
        // onto the seed text.
        BaseInputConnection.removeComposingSpans(field.text)
        field.text.replace(0, field.length(), lesson.seed)
        if (lesson.id == "copy") field.setSelection(0, field.length())
        else field.setSelection(field.length())
        feedback.visibility = GONE
        field.announceForAccessibility("已复原当前练习")
        resume()
    }

    fun destroy() {
        pause()
        retryDialog?.dismiss()
        retryDialog = null
        // The window's observer may already be dead when the activity is torn down; listeners are
        // only removed from a live one.
        val observer = activity.window.decorView.viewTreeObserver
            .takeIf { it.isAlive } ?: return
        observer.removeOnGlobalFocusChangeListener(focusObserver)
        observer.removeOnGlobalLayoutListener(layoutObserver)
    }

    /**
     * Called through the session with an event name; a lesson passes only when the event matches
     * and the field text, selection or clipboard also shows the expected result. For cursor, the
     * seed must be untouched with the caret at index 2; for delete, the text must be exactly "今天"
     * with the caret after it.
     */
    internal fun observed(event: String) {
        if (!resumed || completed || !InputSetup.selected(activity)) return
        val passed = when (lesson.id) {
            "cursor" -> event == "cursor" && field.text.toString() == lesson.seed &&
                field.selectionStart == 2 && field.selectionEnd == 2
            "copy" -> event == "shortcut_copy" && field.text.toString() == lesson.seed &&
                clipboardText() == lesson.seed
            "paste" -> event == "shortcut_paste" && field.text.toString() == "周五下午三点见"
            "delete" -> event == "delete_range" && field.text.toString() == "今天" &&
                field.selectionStart == 2 && field.selectionEnd == 2
            "punctuation" -> event == "alternate" && field.text.toString() == "你好。"
            "ai" -> event == "ai_replaced" && field.text.isNotBlank() &&
                field.text.toString() != lesson.seed && FeaturePlugins.ready(activity, "ai")
            else -> false
        }
        // Completion is one-way: completed is set before anything else, so later events return at
        // the first gate.
        if (!passed) return
        completed = true
        TutorialSession.end(token)
        token = null
        LearningProgress.mark(activity, lesson.id, "completed")
        if (lesson.id == "ai") FeaturePlugins.complete(activity, "ai")
        practiceLabel.visibility = GONE
        showCompleted()
        review.visibility = GONE
        onCompleted()
    }

    private fun showCompleted() {
        feedback.text = "✓  完成了"
        feedback.setTextColor(AppUi.colors(activity).accent)
        feedback.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        feedback.gravity = Gravity.CENTER_VERTICAL
        feedback.setPadding(AppUi.dp(activity, 16), AppUi.dp(activity, 14), AppUi.dp(activity, 16), AppUi.dp(activity, 14))
        feedback.background = AppUi.surface(activity, AppUi.colors(activity).highlight, 18, false)
        feedback.visibility = VISIBLE
    }

    /**
     * Text of the first clipboard item, or null when the clipboard is empty or its first item has
     * no text.
     */
    private fun clipboardText(): String? =
        activity.getSystemService(ClipboardManager::class.java)!!
            .primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
}
