/*
 * Tests PluginActivity's plugin lifecycle and the restoring of a guide's progress when the screen
 * is recreated. Installing is animated on the main looper's clock, so until() advances the clock
 * in 100ms steps until the expected text appears. The state of FeaturePlugins is checked after
 * each click, to confirm that the screen's buttons change the stored flags.
 */
package st.clest.ime

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PluginActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Lets the clock run (the install animation is paced) until the text shows. */
    private fun until(activity: PluginActivity, text: String) {
        Screens.waitFor {
            // Advances the paused main looper by 100ms on each try, so the paced animation makes
            // progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Screens.find(activity, text) != null
        }
    }

    @Test
    fun installEnableDisableUninstall() {
        ShadowChoreographer.setPaused(true)
        // The "plugin" extra picks which plugin the screen manages.
        val intent = Intent(context, PluginActivity::class.java).putExtra("plugin", "emoji")
        val activity = Robolectric.buildActivity(PluginActivity::class.java, intent).setup().get()
        assertNotNull(Screens.find(activity, "未安装"))
        Screens.click(activity, "安装插件")
        assertNotNull(Screens.find(activity, "正在安装插件"))
        until(activity, "安装完成")
        assertTrue(FeaturePlugins.active(context, "emoji"))
        assertNotNull(Screens.find(activity, "100%"))
        Screens.click(activity, "继续")
        assertNotNull(Screens.find(activity, "已安装"))

        Screens.click(activity, "停用与卸载")
        Screens.click(activity, "停用插件")
        assertFalse(FeaturePlugins.active(context, "emoji"))
        assertNotNull(Screens.find(activity, "已停用"))
        Screens.click(activity, "启用插件")
        assertTrue(FeaturePlugins.active(context, "emoji"))

        Screens.click(activity, "卸载Emoji 表情")
        val dialog = ShadowDialog.getLatestDialog()
        // Confirms the uninstall by clicking the dialog view whose text is 卸载.
        Screens.views(dialog.window!!.decorView).first { (it as? android.widget.TextView)?.text == "卸载" }.performClick()
        until(activity, "未安装")
        assertFalse(FeaturePlugins.installed(context, "emoji"))
        assertEquals("安装插件", (Screens.find(activity, "安装插件") as android.widget.TextView).text)
    }

    @Test
    fun aGuideLeftForPracticeStaysAtPracticeWhenTheScreenIsRecreated() {
        FeaturePlugins.installActivated(context, "common", false)
        val intent = Intent(context, PluginActivity::class.java).putExtra("plugin", "common").putExtra("configure", true)
        val screen = Robolectric.buildActivity(PluginActivity::class.java, intent).setup()
        Screens.click(screen.get(), "试一下")
        // The lesson is finished as TutorialActivity finishes it; the screen is recreated meanwhile.
        FeaturePlugins.complete(context, "common")
        screen.recreate()
        // After recreation the guide's step stays at 2, and the screen shows its 插件管理 section.
        assertEquals(2, FeaturePlugins.step(context, "common"))
        assertNotNull(Screens.find(screen.get(), "插件管理"))
    }
}
