package st.clest.ime

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    @Test
    fun explore() {
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        if (System.getProperty("plugin") != null) { FeaturePlugins.install(activity, System.getProperty("plugin")); FeaturePlugins.enable(activity, System.getProperty("plugin"), true) }
        activity.getSharedPreferences("feature-plugins", 0).edit().putBoolean("prediction.installed", true).putBoolean("prediction.enabled", true).commit()
        val k = KeyboardHarness(activity, activity.first)
        fun dump(tag: String) {
            k.draw()
            val p = k.service.keyboard.accessibilityNodeProvider
            val names = (0 until 4096).mapNotNull { p.createAccessibilityNodeInfo(it)?.let { n -> "${n.contentDescription}" + (n.actionList.filter { a -> a.label != null }.joinToString("/", "[", "]") { a -> "${a.label}" }) } }
            println("== $tag: snap=${k.service.snapshot.optString("raw")} ${k.candidates()} pred=${k.service.predictionBatch?.items}\n field='${k.field.text}' raw='${k.service.snapshot.optString("raw")}' panel=${k.service.keyboard.panel} expanded=${k.service.keyboard.expanded}\n" + names.joinToString(" | "))
        }
        for (step in (System.getProperty("steps") ?: "n,i,h,a,o").split(';')) {
            k.keys(*step.split(',').filter { it.isNotBlank() }.toTypedArray())
            dump(step)
        }
    }
}
