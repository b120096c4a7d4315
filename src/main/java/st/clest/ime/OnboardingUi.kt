package st.clest.ime

import android.graphics.Typeface
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout

/** Pieces shared by the onboarding pages, on top of AppUi. */
object OnboardingUi {
    /** Large title (it may hold a line break) with an optional subtitle; a blank subtitle adds none. */
    fun heading(parent: LinearLayout, title: String, subtitle: String) {
        AppUi.label(parent, title, 26f).typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        if (subtitle.isNotBlank()) AppUi.label(parent, subtitle, 14f, true)
    }

    fun space(parent: LinearLayout, dp: Int) = AppUi.space(parent, dp)

    /** A text-only action, added to the parent and returned. */
    fun textAction(parent: LinearLayout, text: String, onClick: () -> Unit): Button =
        Button(parent.context).apply {
            this.text = text
            AppUi.styleButton(this, quiet = true)
            setTextColor(AppUi.colors(context).accent)
            gravity = Gravity.CENTER
            minHeight = AppUi.dp(context, 48)
            minimumHeight = minHeight
            UiStyle.onClick(this) { onClick() }
            parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(context, 4) })
        }
}
