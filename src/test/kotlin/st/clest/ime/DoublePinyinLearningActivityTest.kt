/*
 * Checks that DoublePinyinLearningActivity shows the drill words and key mappings of the selected
 * scheme. The plugin is installed and enabled, this package's ClestImeService is set as the
 * default input method, and ziranma is selected, all before the activity is built. text() reads
 * the TextView found under a content description.
 */
package st.clest.ime

import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import st.clest.ime.Screens.click
import st.clest.ime.Screens.find

@RunWith(RobolectricTestRunner::class)
class DoublePinyinLearningActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun text(activity: android.app.Activity, description: String) =
        (find(activity, description) as TextView).text.toString()

    @Test
    fun thePracticeShowsTheStandInsDrillsForTheSelectedScheme() {
        FeaturePlugins.install(context, "double_pinyin")
        FeaturePlugins.enable(context, "double_pinyin", true)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${context.packageName}/.ClestImeService")
        DoublePinyinSchemes.select(context, "ziranma")
        val activity = Robolectric.buildActivity(DoublePinyinLearningActivity::class.java).setup().get()
        Screens.idle()
        assertEquals("中国", text(activity, "可选练习词："))
        // Ziranma keeps zh on v and puts ong on s, so both mappings are the ones to practise.
        assertEquals("zh → v · ong → s", text(activity, "本词练习映射："))
        // 下一个 moves on to the next word, 双拼, and its spelled reading "shuang pin" is shown as
        // well.
        click(activity, "下一个")
        assertEquals("双拼", text(activity, "可选练习词："))
        assertEquals("shuang pin", find(activity, "shuang pin")?.let { (it as TextView).text.toString() })
    }
}
