/*
 * Builds a scrollable practice screen of stacked input fields for exercising the keyboard: a
 * multi-line field, a single-line field with a Done action, a password field, an email field, and
 * a textarea inside a WebView, all coloured from UiStyle.palette. The first field wraps its input
 * connection so that extracted-text requests return null whenever extractionUnavailable is set.
 * That flag is read on each request, so toggling it changes the next answer without recreating the
 * connection. onCreate ends by focusing the first field and asking for the soft keyboard to stay
 * visible.
 */
package st.clest.ime

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class TestEditorActivity : Activity() {
    /**
     * Public and mutable, so other code can switch extraction off or on while the screen is open;
     * false by default, so extraction works normally.
     */
    var extractionUnavailable = false
    /**
     * Assigned during onCreate; reading these lateinit fields before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var first: EditText
    lateinit var second: EditText
    lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val palette = UiStyle.palette(this)
        window.statusBarColor = palette.background
        window.navigationBarColor = palette.background

        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(20))
            // Replaces the static padding on each inset dispatch, adding the top system-window
            // inset so the title clears the status bar; the insets are returned unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(
                    dp(20), dp(16) + insets.systemWindowInsetTop,
                    dp(20), dp(20))
                insets
            }
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(palette.background)
            // Stretches the page to at least the viewport height even when its content is shorter.
            isFillViewport = true
            addView(page)
        }
        setContentView(scroll)

        page.addView(TextView(this).apply {
            text = "输入练习"
            textSize = 28f
            setTextColor(palette.ink)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(0, dp(10), 0, dp(8))
        })
        page.addView(TextView(this).apply {
            text = "试试 nihao、nihc 或 ulpin。\n轻滑字母选声调，长按候选查看读音与操作。"
            textSize = 14f
            setTextColor(palette.muted)
            setLineSpacing(dp(4).toFloat(), 1f)
            setPadding(0, 0, 0, dp(12))
        })


        // Withholds extracted text from the IME while extractionUnavailable is set.
        first = object : EditText(this) {
            override fun onCreateInputConnection(info: EditorInfo): InputConnection? {
                // A null base connection means the view is not editable, so no wrapper is made.
                val connection = super.onCreateInputConnection(info) ?: return null
                // Passing false makes the wrapper's target fixed to this connection; every call
                // except getExtractedText passes straight through.
                return object : InputConnectionWrapper(connection, false) {
                    override fun getExtractedText(request: ExtractedTextRequest, flags: Int) =
                        if (extractionUnavailable) null else super.getExtractedText(request, flags)
                }
            }
        }.apply {
            id = R.id.practice_first
            hint = "原生输入框"
            // The multi-line flag together with minLines 2 and maxLines 4 lets the field grow to
            // four lines before it scrolls.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
            maxLines = 4
            UiStyle.field(this)
        }.also { first = it }
        page.addView(first)

        second = EditText(this).apply {
            id = R.id.practice_second
            hint = "第二个输入框（测试草稿隔离）"
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_DONE
            UiStyle.field(this)
        }.also { second = it }
        page.addView(second)

        val password = EditText(this).apply {
            id = R.id.practice_password
            hint = "密码（禁止学习与云请求）"
            // The password variation reaches the keyboard through EditorInfo.inputType, which lets
            // the keyboard recognise the field as sensitive.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            UiStyle.field(this)
        }
        page.addView(password)

        val email = EditText(this).apply {
            id = R.id.practice_email
            hint = "邮箱"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            UiStyle.field(this)
        }
        page.addView(email)

        web = WebView(this).apply {
            // The page is inline HTML with a null base URL, and palette colours are written in
            // through hex so the textarea matches the native fields.
            settings.javaScriptEnabled = true
            setBackgroundColor(palette.background)
            loadDataWithBaseURL(null, """<meta name="viewport" content="width=device-width,initial-scale=1"><style>
                    body { margin: 12px 0 0; color: ${hex(palette.muted)}; font: 13px sans-serif; }
                    textarea { box-sizing: border-box; width: 100%; margin-top: 6px; padding: 10px; border: 1px solid ${hex(palette.line)}; border-radius: 12px; font: 17px sans-serif; color: ${hex(palette.ink)}; background: ${hex(palette.surface)}; }
                    </style><label>WebView 输入框<textarea id="input" rows="2"></textarea></label>""", "text/html", "UTF-8", null)
        }.also { web = it }
        // Fixed height of 104 dp, enough for the label and a two-row textarea.
        page.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(104)))

        // Focus must land on the first field before the soft-input mode asks for the keyboard, so
        // the keyboard opens against that field.
        first.requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    private fun dp(value: Int) = UiStyle.dp(this, value)

    // CSS colour without the alpha channel.
    private fun hex(color: Int) = String.format("#%06X", color and 0xffffff)
}
