/*
 * Checks the prompt market screen. Without the "ai" plugin installed, setting the screen up starts
 * PluginActivity with plugin extra "ai" and the screen finishes. With the plugin installed and no
 * saved prompts, each market entry has a 查看 button. Opening an entry shows its summary and
 * examples. Adding it stores it in AiSettings' prompts and leaves a disabled 已添加 button.
 */
package st.clest.ime

import org.json.JSONArray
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

@RunWith(RobolectricTestRunner::class)
class AiPromptMarketActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun withoutAiPluginOpensThePluginPage() {
        val controller = Robolectric.buildActivity(AiPromptMarketActivity::class.java).setup()
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(PluginActivity::class.java.name, started.component?.className)
        assertEquals("ai", started.getStringExtra("plugin"))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun listDetailAndAdd() {
        FeaturePlugins.install(context, "ai")
        // The saved prompts are emptied first, so the later contains check can only pass if the
        // add button wrote the entry.
        AiSettings(context).setPrompts(JSONArray())
        val entry = AiPromptMarket.getEntries().first()
        val activity = Robolectric.buildActivity(AiPromptMarketActivity::class.java).setup().get()
        AiPromptMarket.getEntries().forEach { assertNotNull(it.name, Screens.find(activity, "查看${it.name}")) }
        Screens.click(activity, "查看${entry.name}")
        assertNotNull(Screens.find(activity, entry.summary))
        assertNotNull(Screens.find(activity, "表达示例"))
        Screens.click(activity, "添加到我的指令")
        assertTrue(AiPromptMarket.contains(AiSettings(context).prompts(), entry))
        assertFalse(Screens.find(activity, "已添加")!!.isEnabled)
    }
}
