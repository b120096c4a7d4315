package st.clest.ime

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Bottom sheet of the onboarding flow: the title, a body and a column of actions. onDismiss runs
 * on every dismissal, also a programmatic one. While allowDismiss is false, back and taps outside
 * leave the sheet open; dismiss() still closes it.
 */
class OnboardingSheet(
    private val activity: Activity,
    title: String,
    onDismiss: () -> Unit,
) : Dialog(activity) {
    val body: LinearLayout = AppUi.column(activity)
    val actions: LinearLayout = AppUi.column(activity)
    var allowDismiss = true
        set(value) {
            field = value
            setCancelable(value)
            setCanceledOnTouchOutside(value)
        }

    init {
        val box = AppUi.column(activity, 24).apply {
            background = AppUi.surface(activity, AppUi.colors(activity).background, 28)
            addView(AppUi.text(activity, title, 22f))
            addView(body, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(activity, 8) })
            addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(activity, 12) })
        }
        setContentView(ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(box)
        })
        setCanceledOnTouchOutside(true)
        setOnDismissListener { onDismiss() }
        setOnKeyListener { _, code, _ -> code == KeyEvent.KEYCODE_BACK && !allowDismiss }
    }

    override fun show() {
        super.show()
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.28f)
            setGravity(Gravity.BOTTOM)
            val width = minOf(AppUi.dp(activity, 420), activity.resources.displayMetrics.widthPixels - AppUi.dp(activity, 16))
            setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}
