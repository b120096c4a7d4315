package st.clest.ime

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import st.clest.stub.AiServer
import st.clest.stub.StubKeyStore

/**
 * The AI key's jobs against the stand-in service, set up through Settings' AI pages. The AI panel
 * slides up above the keyboard, which needs a phone's height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AiWritingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var harness: KeyboardHarness
    private lateinit var service: ClestImeService
    private lateinit var field: EditText

    @Before
    fun plugin() {
        StubKeyStore.install()
        FeaturePlugins.install(app, "ai")
        // The plugin's screen, whose 连接 AI 服务 leads to Settings' AI page, has read the settings first.
        Robolectric.buildActivity(PluginActivity::class.java, Intent(app, PluginActivity::class.java).putExtra("plugin", "ai")).setup()
    }

    private fun settings(page: String) = Robolectric.buildActivity(
        SettingsActivity::class.java, Intent(app, SettingsActivity::class.java).putExtra("page", page),
    ).setup().get()

    /**
     * Fills Settings' AI page and saves it; gives the toast it shows. 候选增强 is the AI plugin's
     * enabled state (saved off, it turns the plugin off), so it is on.
     */
    private fun connect(endpoint: String = AiServer.endpoint): String {
        val page = settings("ai")
        page.findViewById<EditText>(R.id.ai_endpoint)!!.setText(endpoint)
        page.findViewById<EditText>(R.id.ai_model)!!.setText("stand-in")
        page.findViewById<EditText>(R.id.ai_secret)!!.setText("sk-test")
        page.findViewById<Switch>(R.id.ai_enabled)!!.isChecked = true
        Screens.click(page, "保存 AI 设置")
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /** Adds a command on Settings' prompts page, as a user types it. */
    private fun command(name: String, prompt: String) {
        val page = settings("prompts")
        Screens.click(page, "添加自定义指令")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = Screens.views(dialog.window!!.decorView).filterIsInstance<EditText>()
        fields.first { it.contentDescription == "指令名称" }.setText(name)
        fields.first { it.contentDescription == "指令内容" }.setText(prompt)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The keyboard starts on TestEditorActivity's first field, which holds text with the caret at end. */
    private fun keyboard(text: String) {
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        field = activity.first
        field.setText(text)
        field.setSelection(text.length)
        harness = KeyboardHarness(activity, field)
        service = harness.service
    }

    private fun settle(until: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 20_000
        var quiet = 0
        while (quiet < 15 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            quiet = if (service.input.resourcesReady && service.input.outstandingCommands == 0 && until() &&
                !service.snapshot.optBoolean("decoding") && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
        }
    }

    /** Taps each key named by its accessible label. */
    private fun keys(vararg names: String) = harness.keys(*names)

    /** The AI panel's view whose description or text is [label]. */
    private fun panel(label: String): View = Screens.views(service.root).first {
        it.isShown && (it.contentDescription?.toString() == label || (it as? TextView)?.text?.toString() == label)
    }

    private fun tap(label: String) {
        panel(label).performClick()
        settle()
    }

    private fun result(): String = (panel("AI 生成结果") as TextView).text.toString()

    /** Taps the AI key on the field's text and picks the command; the result is awaited when [wait]. */
    private fun rewrite(text: String, command: String, wait: Boolean = true) {
        keyboard(text)
        keys("AI 修改")
        panel(command).performClick()
        if (wait) settle { Screens.views(service.root).any { it is Button && it.text.startsWith("替换") && it.isEnabled } }
    }

    @Test
    fun aParagraphIsRewrittenReplacedAndRestored() {
        assertEquals("已保存", connect())
        command("倒过来", "把文字倒序")
        rewrite("第一段\nhello world", "倒过来")
        assertEquals("dlrow olleh", result())
        assertEquals("倒过来", service.keyboard.recentAiCommand?.name)
        tap("替换本段")
        assertEquals("第一段\ndlrow olleh", field.text.toString())
        keys("恢复原文")
        assertEquals("第一段\nhello world", field.text.toString())
    }

    @Test
    fun aResultIsCopiedAndTheTextStays() {
        connect()
        command("大写", "全部大写")
        rewrite("hello", "大写")
        tap("复制结果")
        assertEquals("HELLO", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("hello", field.text.toString())
        // Pulling the panel down ends the session and gives back the caret that the command moved.
        harness.drag(service.root.handle, 300f)
        assertEquals(5 to 5, field.selectionStart to field.selectionEnd)
    }

    @Test
    fun aCancelledRequestLeavesTheTextAsItWas() {
        connect()
        command("重复", "重复一遍")
        val asked = AiServer.requests.size
        AiServer.hold = CountDownLatch(1)
        try {
            rewrite("第一段\nhello world", "重复", wait = false)
            settle { AiServer.requests.size > asked }
            tap("取消生成")
        } finally {
            AiServer.hold!!.countDown()
            AiServer.hold = null
        }
        settle()
        assertEquals("已取消；已收到的文字可复制", service.aiEditor.statusView!!.text.toString())
        assertFalse(panel("替换本段").isEnabled)
        tap("返回")
        assertEquals("第一段\nhello world", field.text.toString())
        assertEquals(15 to 15, field.selectionStart to field.selectionEnd)
    }

    @Test
    fun anHttpEndpointIsRefused() {
        assertEquals("请输入 HTTPS 服务地址", connect("http://localhost:8080/v1"))
        assertEquals("", AiSettings(app).endpoint)
    }

    @Test
    fun withCandidateEnhancementTheServicesPickIsMarked() {
        connect()
        keyboard("早上")
        keys("n", "i", "h", "a", "o")
        // Reranking waits until typing pauses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle { service.keyboard.getAiId() != null }
        val candidates = service.snapshot.getJSONArray("candidates").let { array -> List(array.length()) { array.getJSONObject(it) } }
        // The stand-in picks the shortest text, not the engine's first candidate.
        val shortest = candidates.minBy { it.getString("text").length }
        assertNotEquals(candidates.first().getString("id"), shortest.getString("id"))
        assertEquals(shortest.getString("id"), service.keyboard.getAiId())
        // The text before the caret goes along as context.
        val asked = JSONObject(AiServer.requests.last().getJSONArray("messages").getJSONObject(1).getString("content"))
        assertEquals("早上", asked.getString("context"))
        assertEquals(candidates.size, asked.getJSONArray("candidates").length())
    }
}
