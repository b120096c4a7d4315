/*
 * Holds a single tutorial session as process-wide state. begin and its variants create a random
 * token, reset every flag and store the observer callback. capture returns that token only for
 * this app's tutorial field when the field's private IME options equal it, and the mode checks
 * combine this with their flags. emit reaches the observer only when the caller's expected token
 * matches the current one, so callbacks from an outdated session are ignored; end clears
 * everything for the matching token.
 */
package st.clest.ime

import android.view.inputmethod.EditorInfo

import java.util.UUID

internal object TutorialSession {
    private var token: String? = null
    private var observer: ((String) -> Unit)? = null
    private var doubleCode: String? = null
    private var fullPractice = false
    private var practice = false
    private var introductory = false
    private var savedCommon: String? = null
    private var requestedPanel: String? = null

    /**
     * The flag is set after beginFull because begin resets introductory to false.
     */
    fun beginIntro(callback: (String) -> Unit): String {
        val value = beginFull(callback)
        introductory = true
        return value
    }

    fun introPractice(info: EditorInfo?): Boolean = introductory && capture(info) != null

    fun beginPreview(panel: String): String =
        begin {}.also {
            // An unknown panel name stores null, so takePanel then returns null.
            requestedPanel = panel.takeIf { it in setOf("emoji", "symbols", "common", "copied", "input", "ai") }
        }

    /**
     * Gives the requested panel once: it is cleared after the first read on a matching field.
     */
    fun takePanel(info: EditorInfo?): String? =
        if (capture(info) == null) null
        else requestedPanel.also { requestedPanel = null }

    fun training(info: EditorInfo?): Boolean = capture(info) != null && doubleCode != null

    fun fullPinyinPractice(info: EditorInfo?): Boolean = capture(info) != null && fullPractice

    fun practiceField(info: EditorInfo?): Boolean = capture(info) != null && practice

    fun beginPractice(callback: (String) -> Unit): String =
        begin(callback).also { practice = true }

    fun practiceTarget(expected: String?, code: String) {
        // Records a target only while a practice session with the matching token is active.
        if (expected != null && expected == token && practice) doubleCode = code
    }

    fun doublePractice(expected: String?, raw: String) {
        // Fires only when the raw input equals the stored code. raw is non-null, so nothing fires
        // before a target is set.
        if (expected != null && expected == token && doubleCode == raw) emit(expected, "double_training")
    }

    fun beginDouble(code: String, callback: (String) -> Unit): String =
        begin(callback).also {
            doubleCode = code
            practice = true
        }

    fun beginFull(callback: (String) -> Unit): String =
        begin(callback).also { fullPractice = true }

    fun begin(callback: (String) -> Unit): String {
        val next = "st.clest.tutorial.${UUID.randomUUID()}"
        token = next
        observer = callback
        doubleCode = null
        fullPractice = false
        practice = false
        savedCommon = null
        requestedPanel = null
        introductory = false
        return next
    }

    fun end(expected: String?) {
        // A mismatched token leaves a newer session untouched.
        if (expected != token) return
        token = null
        observer = null
        doubleCode = null
        fullPractice = false
        practice = false
        savedCommon = null
        requestedPanel = null
        introductory = false
    }

    // Returns the session token only for this app's tutorial field carrying the current token.
    fun capture(info: EditorInfo?): String? =
        info
            ?.takeIf { it.packageName == "st.clest.ime" }
            ?.takeIf { it.fieldId == R.id.tutorial_input }
            ?.privateImeOptions
            ?.takeIf { it == token }

    fun commonSaved(expected: String?, id: String) {
        if (expected != null && expected == token) {
            savedCommon = id
            emit(expected, "common_saved")
        }
    }

    fun commonInserted(expected: String?, id: String?) {
        // The insertion counts only for the same id that commonSaved recorded in this session.
        if (id != null && expected != null && expected == token && savedCommon == id) {
            emit(expected, "common_inserted")
        }
    }

    fun emit(expected: String?, event: String) {
        if (expected != null && expected == token) observer?.invoke(event)
    }
}
