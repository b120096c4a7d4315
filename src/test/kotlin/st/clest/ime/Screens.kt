package st.clest.ime

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Test helpers: find views of a screen by their text or description, click them, wait for work. */
object Screens {
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun find(activity: Activity, label: String): View? = views(activity.window.decorView).firstOrNull {
        it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString()?.startsWith(label) == true)
    }

    fun click(activity: Activity, label: String) {
        var view = find(activity, label) ?: return fail("no view: $label")
        while (!view.isClickable) view = view.parent as? View ?: return fail("not clickable: $label")
        view.performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs posted work until check holds, giving background threads time to finish. */
    fun waitFor(check: () -> Boolean) {
        repeat(400) {
            idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /** Statistics installed (the plugin catalog has no entry to install it from) and recording, as its screen leaves it once consent is given. */
    fun recordStatistics(context: Context) {
        context.getSharedPreferences(FeaturePlugins.PREFS, Context.MODE_PRIVATE).edit().putBoolean("statistics.installed", true).commit()
        FeaturePlugins.enable(context, "statistics", true)
        FeaturePlugins.configureStatistics(context, true)
    }
}
