/*
 * Runs tutorial lessons from start to finish. Each lesson opens TutorialActivity with the "lesson"
 * extra after the secure setting names the app's service as the default input method. Pressing
 * "开始操作" marks the lesson "started", and practice then binds a KeyboardHarness to the lesson's
 * field. Keys typed through the harness, or events emitted to TutorialSession, must turn
 * LearningProgress to "completed". Some lessons first install and activate feature plugins, and
 * the AI lesson first saves settings that point at AiServer.
 */
package st.clest.ime

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import st.clest.stub.AiServer
import st.clest.stub.StubKeyStore

@RunWith(RobolectricTestRunner::class)
class TutorialActivityTest {
    @Test
    fun lessonPageDemoPracticeSuccess() {
        // Frame callbacks stay paused, so views change only when the test idles the looper.
        ShadowChoreographer.setPaused(true)
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "st.clest.ime/.ClestImeService")
        val intent = Intent(context, TutorialActivity::class.java).putExtra("lesson", "punctuation")
        val activity = Robolectric.buildActivity(TutorialActivity::class.java, intent).setup().get()
        // Each label is also the assertion message, so a failure names the missing view.
        listOf("补一个标点", "示范", "重播示范", "稍后练习").forEach { assertNotNull(it, Screens.find(activity, it)) }
        Screens.click(activity, "开始操作")
        assertEquals("started", LearningProgress.status(context, "punctuation"))
        val field = activity.findViewById<EditText>(R.id.tutorial_input)!!
        // A wrong text does not pass; the expected one with the keyboard's event does.
        field.setText("你好")
        // The keyboard's event is imitated: TutorialSession.emit receives the field's
        // privateImeOptions and the event name.
        TutorialSession.emit(field.privateImeOptions, "alternate")
        Screens.idle()
        assertNotNull(Screens.find(activity, "再试一次"))
        // After a wrong attempt, the finish button stays disabled.
        assertFalse(Screens.find(activity, "完成练习")!!.isEnabled)
        field.setText("你好。")
        TutorialSession.emit(field.privateImeOptions, "alternate")
        Screens.idle()
        assertNotNull(Screens.find(activity, "✓ 已完成"))
        assertEquals("completed", LearningProgress.status(context, "punctuation"))
        Screens.click(activity, "完成练习")
        // Finishing the lesson sets RESULT_OK on the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** Opens [lesson]'s practice with the keyboard bound to its field. */
    private fun practice(lesson: String): KeyboardHarness {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "st.clest.ime/.ClestImeService")
        val intent = Intent(context, TutorialActivity::class.java).putExtra("lesson", lesson)
        val activity = Robolectric.buildActivity(TutorialActivity::class.java, intent).setup().get()
        Screens.click(activity, "开始操作")
        return KeyboardHarness(activity, activity.findViewById(R.id.tutorial_input)!!)
    }

    /** Taps the view of the keyboard's panels whose text or description is [label]. */
    private fun KeyboardHarness.tap(label: String) {
        Screens.views(service.root).first { it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label) }.performClick()
        animate()
    }

    @Test
    fun theCursorLessonCompletesWhenTheSpaceDragPutsTheCaretWhereAsked() {
        val keyboard = practice("cursor")
        val context = RuntimeEnvironment.getApplication()
        // After one space drag, the caret sits at 4 and the lesson is still started; the longer
        // drag below leaves it at 2, which completes it.
        keyboard.keys("空格:left14")
        assertEquals(4, keyboard.field.selectionStart)
        assertEquals("started", LearningProgress.status(context, "cursor"))
        keyboard.keys("空格:left28")
        assertEquals(2, keyboard.field.selectionStart)
        assertEquals("completed", LearningProgress.status(context, "cursor"))
    }

    @Test
    fun theToneLessonCompletesWhenTheTonedCandidateIsTapped() {
        val keyboard = practice("tone")
        // The tone gesture on i, then the candidate 你, must leave exactly 你 in the field.
        keyboard.keys("n", "i:up65", "你")
        assertEquals("你", keyboard.field.text.toString())
        assertEquals("completed", LearningProgress.status(RuntimeEnvironment.getApplication(), "tone"))
    }

    @Test
    fun theLibraryLessonsCompleteWhenTheirRowIsInsertedFromThePanel() {
        StubKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        for (id in listOf("common", "copied", "input")) FeaturePlugins.installActivated(context, id, true)
        // input: 你好 is typed and picked, then its 最近输入 row is inserted after it.
        practice("input").run {
            keys("n", "i", "h", "a", "o", "你好", "短语库")
            tap("最近输入")
            tap("插入 你好")
            // The typed 你好 and the inserted copy give two of it.
            assertEquals("你好你好", field.text.toString())
        }
        assertEquals("completed", LearningProgress.status(context, "input"))
        // copied: the lesson's button copies the sample, which is inserted from 最近复制.
        practice("copied").run {
            Screens.click(activity, "复制练习示例")
            keys("短语库")
            tap("最近复制")
            tap("插入 ${TutorialActivity.COPY_SAMPLE}")
        }
        assertEquals("completed", LearningProgress.status(context, "copied"))
        // common: a phrase is added in the panel, then inserted from 常用.
        practice("common").run {
            keys("短语库")
            tap("添加")
            // single() needs exactly one EditText described as 短语正文.
            views(EditText::class.java).single { it.contentDescription == "短语正文" }.setText("好的，马上到")
            tap("保存")
            tap("插入 好的，马上到")
        }
        assertEquals("completed", LearningProgress.status(context, "common"))
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun theKeyboardsLessonsCompleteByUse() {
        StubKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        for (id in listOf("emoji", "ai")) FeaturePlugins.installActivated(context, id, true)
        val lessons = mapOf(
            "candidates" to listOf("n", "i", "h", "a", "o", "你好:down", "你好"),
            "tip_cancel" to listOf("⌫:left40back"),
            "tip_pinyin" to listOf("n", "i", "m", "a", "修改拼音 ma", "h", "a", "o", "你好"),
            "tip_symbols" to listOf("符号:up25"),
            "tip_emoji" to listOf("表情:up25"),
            "emoji" to listOf("表情", "😊"),
        )
        for ((lesson, keys) in lessons) {
            // Each lesson gets its own practice screen; the lesson name is the assertion message.
            practice(lesson).run { keys(*keys.toTypedArray()); finish() }
            assertEquals(lesson, "completed", LearningProgress.status(context, lesson))
        }
        // tip_ai_full: the AI key slid up takes the whole text, whose translation replaces it.
        val page = Robolectric.buildActivity(SettingsActivity::class.java, Intent(context, SettingsActivity::class.java).putExtra("page", "ai")).setup().get()
        // The AI page is saved with the endpoint of AiServer and the switch on, before the lesson
        // that uses it.
        page.findViewById<EditText>(R.id.ai_endpoint)!!.setText(AiServer.endpoint)
        page.findViewById<EditText>(R.id.ai_model)!!.setText("stand-in")
        page.findViewById<EditText>(R.id.ai_secret)!!.setText("sk-test")
        page.findViewById<Switch>(R.id.ai_enabled)!!.isChecked = true
        Screens.click(page, "保存 AI 设置")
        practice("tip_ai_full").run {
            keys("AI 修改:up")
            // An enabled 替换全文 is looked for on each pass, settling for up to 20 seconds of wall
            // time; if none appears, tap throws.
            fun replace() = Screens.views(service.root).firstOrNull { it.isShown && (it as? TextView)?.text == "替换全文" && it.isEnabled }
            tap("译为英文")
            val deadline = System.currentTimeMillis() + 20_000
            while (replace() == null && System.currentTimeMillis() < deadline) settle()
            tap("替换全文")
            // The whole field is replaced by the translation returned from AiServer.
            assertEquals("Zhou wu jian.\nQing dai shang bi ji.", field.text.toString())
        }
        assertEquals("completed", LearningProgress.status(context, "tip_ai_full"))
    }

    @Test
    fun aLessonsFieldTakesFullPinyinWhileDoublePinyinIsOn() {
        val context = RuntimeEnvironment.getApplication()
        FeaturePlugins.installActivated(context, "double_pinyin", true)
        // Double pinyin is installed with mixed input off, yet the lesson field still turns the
        // full pinyin "nihao" into 你好.
        DoublePinyinSchemes.setMixed(context, false)
        val keyboard = practice("candidates")
        keyboard.keys("n", "i", "h", "a", "o", "展开候选", "你好")
        assertEquals("你好", keyboard.field.text.toString())
        assertEquals("completed", LearningProgress.status(context, "candidates"))
    }
}
