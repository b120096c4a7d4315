/*
 * Runs whole features end to end: each test binds a fresh ClestImeService to a TestEditorActivity
 * field through KeyboardHarness, presses keys by accessible label, then checks the field text, the
 * service's JSON snapshot, stored settings or launched activities. Plugins and preferences are set
 * before start(); a change made later is applied by finish(), bind(), settle(), so the keyboard
 * reads it on the next input start. Tests that learn, count or predict install StubKeyStore first.
 */
package st.clest.ime

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import st.clest.stub.ReleaseServer
import st.clest.stub.StubKeyStore

/** The keyboard's other features, each from the keyboard's start through the service. */
@RunWith(RobolectricTestRunner::class)
class KeyboardFeaturesTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun start(): KeyboardHarness {
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        return KeyboardHarness(activity, activity.first)
    }

    /**
     * One tone per composition unit; optInt gives 0 for an untoned unit, so a plain composition
     * reads as all zeros.
     */
    private fun KeyboardHarness.tones() = service.snapshot.getJSONArray("units").let { units ->
        List(units.length()) { units.getJSONObject(it).optInt("tone") }
    }

    @Test
    fun candidatesExpandAndTheCompositionIsEditedByToneSegmentAndCursor() {
        val k = start()
        // Expanding candidates must still leave both the back key and a candidate such as 拟好 on
        // screen.
        k.keys("n", "i", "h", "a", "o", "展开候选")
        assertTrue(k.service.keyboard.expanded)
        assertTrue(k.keyBounds("返回键盘") != null && k.keyBounds("拟好") != null)
        k.keys("返回键盘")
        // An up-swipe on a segment sets its tone (20 dp a level); its clear action clears it.
        k.keys("修改拼音 hao:up65")
        // 65 dp up at 20 dp a level lands on tone 3, and only the fifth, last unit takes it.
        assertEquals(listOf(0, 0, 0, 0, 3), k.tones())
        assertEquals("你好", k.candidates().first())
        k.accessibilityAction("修改拼音 hao³", "清除此处声调")
        assertEquals(listOf(0, 0, 0, 0, 0), k.tones())
        // A drag on the space bar moves the cursor inside the pinyin; letters go in there.
        k.keys("空格:left40", "x")
        // 40 dp left moves the cursor from after "nihao" back to after "ni", so x goes in there
        // and nothing is committed.
        assertEquals("nixhao", k.service.snapshot.optString("raw"))
        assertEquals("", k.field.text.toString())
    }

    @Test
    fun doublePinyinTypesTwoKeysASyllableWithHintsMixedFullPinyinAndTheLearningKey() {
        // Installing alone isn't enough; the plugin must also be enabled before start() for the
        // scheme to load.
        FeaturePlugins.install(context, "double_pinyin")
        FeaturePlugins.enable(context, "double_pinyin", true)
        val k = start()
        assertEquals("小鹤双拼", k.service.keyboard.doublePinyinScheme?.optString("name"))
        // Two keys a syllable: n i is ni and h c is hao.
        k.keys("n", "i", "h", "c")
        assertEquals("你好", k.candidates().first())
        // Holding the learning key shows the scheme's hints on the keys.
        k.keys("双拼学习键，按住查看键位提示:hold") { assertTrue(k.service.keyboard.learningHintVisible) }
        k.keys("空格")
        assertEquals("你好", k.field.text.toString())
        // With full pinyin allowed too, the full spelling is read as well.
        FeaturePlugins.configureDoublePinyin(context) { putBoolean("double_pinyin.allow_full_pinyin", true) }
        // The full-pinyin option only applies after the field is bound again.
        k.finish()
        k.bind()
        k.settle()
        k.keys("n", "i", "h", "a", "o", "空格")
        assertEquals("你好你好", k.field.text.toString())
    }

    @Test
    fun symbolsAndEmojiPanelsCommitAndRememberRecentsAndTheQuickFiveSwipeUp() {
        FeaturePlugins.install(context, "emoji")
        val k = start()
        k.keys("符号", "；", "返回键盘")
        assertEquals("；", k.field.text.toString())
        // Committing from the panel records the symbol as the only recent.
        assertEquals(listOf("；"), SymbolSettings.recent(context))
        // The quick symbols rise one a 20 dp step: the second is 》.
        k.keys("符号:up45")
        assertEquals("；》", k.field.text.toString())
        k.keys("表情", "分类 最近")
        assertEquals("emoji", k.service.keyboard.panel)
        // 25 dp reaches the first tier of the emoji key, which types 😊 and makes it the only
        // recent emoji.
        k.keys("返回键盘", "表情:up25")
        assertEquals("；》😊", k.field.text.toString())
        assertEquals(listOf("😊"), EmojiSettings.recent(context))
        k.keys("表情", "😊", "返回键盘")
        assertEquals("；》😊😊", k.field.text.toString())
    }

    @Test
    fun aGestureSavedOnTheShortcutsScreenDoesItsActionOnTheKeyboard() {
        // Opens the shortcuts screen on the symbol key's settings.
        val screen = Robolectric.buildActivity(ShortcutsActivity::class.java, Intent().putExtra("key", "symbols")).setup().get()
        Screens.idle()
        // Move the first quick symbol down a tier through its card's accessibility action.
        val first = Screens.views(screen.window.decorView).filterIsInstance<TextView>().first { it.isShown && it.text.startsWith("第 1 档") }
        // The tier label sits three levels under its card, whose delegate holds the reorder
        // actions.
        val card = first.parent.parent.parent as View
        assertTrue(card.accessibilityDelegate.performAccessibilityAction(card, 16932866, null))
        Screens.idle()
        val k = start()
        k.keys("符号:up25")
        // The first tier now types 》, the symbol the default order puts second.
        assertEquals("》", k.field.text.toString())
    }

    @Test
    fun deleteDragPreviewsItsRangeUpSwipeDeletesParagraphOrAllAndDownSwipeUndoes() {
        val k = start()
        // 中 switches to English so letters commit directly, and ↵ inserts a newline.
        k.keys("中", "a", "b", "↵", "c", "d")
        assertEquals("ab\ncd", k.field.text.toString())
        // While the finger is down, the range to delete is shown selected in the field.
        var shown = ""
        // held runs while the finger is still down, so the selection read here is the preview, not
        // the result.
        k.keys("⌫:left30") { k.settle(); shown = k.field.text.substring(k.field.selectionStart, k.field.selectionEnd) }
        assertTrue(shown, shown.isNotEmpty() && "ab\ncd".endsWith(shown))
        // Lifting deletes exactly the previewed text.
        assertEquals("ab\ncd".removeSuffix(shown), k.field.text.toString())
        k.keys("⌫:down")
        assertEquals("ab\ncd", k.field.text.toString())
        // 25 dp deletes the current paragraph, leaving "ab"; 45 dp then deletes everything.
        k.keys("⌫:up25")
        assertEquals("ab", k.field.text.toString())
        k.keys("⌫:up45")
        assertEquals("", k.field.text.toString())
    }

    @Test
    fun theCandidateCardCopiesRemembersAndListsLearnedWordsAndAFieldWithoutLearningLearnsNothing() {
        StubKeyStore.install()
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        var private = true
        // The flag is read on every bind, so flipping private before finish() and bind() changes
        // the next field.
        val k = KeyboardHarness(activity, activity.first) {
            if (private) imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        }
        fun buttons() = k.views(Button::class.java).map { it.text.toString() }
        // Count of 拟好 among the stored words, 0 when it was never stored.
        fun learned() = PersonalStore(context).read().data.optJSONObject("words")?.optJSONObject("拟好")?.optInt("count") ?: 0
        k.keys("n", "i", "h", "a", "o", "拟好", "n", "i", "h", "a", "o", "拟好:hold")
        // In a no-learning field the held candidate's card offers only 复制, and choosing the word
        // stored nothing.
        assertEquals(listOf("复制"), buttons())
        assertEquals(0, learned())
        k.views(Button::class.java).single().performClick()
        assertEquals("拟好", k.service.readClipboardText())
        k.keys("空格")
        private = false
        k.finish()
        k.bind()
        k.settle()
        k.keys("n", "i", "h", "a", "o", "拟好")
        // In a learning field one pick stores a count of 1, and 记住并优先 raises it to 2.
        assertEquals(1, learned())
        k.keys("n", "i", "h", "a", "o", "拟好:hold")
        k.views(Button::class.java).first { it.text == "记住并优先" }.performClick()
        k.settle()
        assertEquals(2, learned())
        k.keys("你好:hold")
        k.views(Button::class.java).first { it.text == "本次已学词" }.performClick()
        k.settle()
        // The learned-words list shows each word with its toned pinyin; picking it commits it.
        val choice = k.views(Button::class.java).first { it.text.startsWith("拟好 · ni3 hao3") }
        choice.performClick()
        k.settle()
        assertEquals("拟好你好拟好拟好", k.field.text.toString())
    }

    @Test
    fun anUnfinishedCompositionIsOfferedBackAsADraftWhenTheFieldReturns() {
        val k = start()
        k.keys("n", "i", "h", "a", "o")
        k.finish()
        k.bind()
        k.settle()
        // The new start begins with an empty composition; the earlier one waits as a draft.
        assertEquals("", k.service.snapshot.optString("raw"))
        k.keys("恢复草稿")
        assertEquals("nihao", k.service.snapshot.optString("raw"))
        k.keys("空格")
        assertEquals("你好", k.field.text.toString())
        // A dismissed draft is gone.
        k.keys("n", "i")
        k.finish()
        k.bind()
        k.settle()
        k.keys("丢弃草稿")
        // Discarding removes the restore key entirely.
        assertEquals(null, k.keyBounds("恢复草稿"))
    }

    @Test
    @Config(qualifiers = "h800dp")
    fun theFloatingTextPanelAboveTheKeysFollowsItsHandle() {
        val k = start()
        val surface = k.service.root
        // The AI editor presents its text this way.
        surface.content(android.widget.TextView(context).apply { text = "浮窗文字" })
        surface.expand()
        k.animate()
        val panel = surface.handle.parent as android.view.View
        assertTrue(panel.isShown)
        // A short drag springs back open; a long one collapses the panel.
        k.drag(surface.handle, 40f)
        assertTrue(panel.isShown)
        k.drag(surface.handle, 400f)
        assertEquals(android.view.View.INVISIBLE, panel.visibility)
    }

    @Test
    fun typingIsCountedOnlyOnceStatisticsConsentIsGiven() {
        StubKeyStore.install()
        // Installed but neither enabled nor consented, so typing is not counted.
        context.getSharedPreferences(FeaturePlugins.PREFS, 0).edit().putBoolean("statistics.installed", true).commit()
        val statistics = InputStatistics.get(context)
        fun typed() = statistics.current?.total("source.manual") ?: 0L
        val k = start()
        k.keys("n", "i", "h", "a", "o", "空格")
        assertEquals(0L, typed())
        // As StatisticsActivity does when consent is given.
        FeaturePlugins.enable(context, "statistics", true)
        FeaturePlugins.configureStatistics(context, true)
        k.finish()
        k.bind()
        k.settle()
        k.keys("n", "i", "h", "a", "o", "空格")
        k.finish()
        // The count is read only once it appears; on failure the message prints the recorded days.
        Screens.waitFor { typed() > 0 }
        assertEquals(statistics.current?.days.toString(), 2L, typed())
    }

    @Test
    fun aLessonCompletesWhenTheKeyboardTypesItsAnswerIntoThePracticeField() {
        // Makes this service the system's default input method before the lesson opens.
        android.provider.Settings.Secure.putString(context.contentResolver, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "st.clest.ime/.ClestImeService")
        val intent = Intent(context, TutorialActivity::class.java).putExtra("lesson", "punctuation")
        val activity = Robolectric.buildActivity(TutorialActivity::class.java, intent).setup().get()
        Screens.click(activity, "开始操作")
        val field = activity.findViewById<android.widget.EditText>(R.id.tutorial_input)!!
        val k = KeyboardHarness(activity, field)
        // The practice field holds 你好; the lesson asks for its full stop.
        k.keys("h:down")
        // h's down-swipe appends the Chinese full stop to the field's 你好.
        assertEquals("你好。", field.text.toString())
        Screens.idle()
        assertTrue(Screens.find(activity, "✓ 已完成") != null)
        assertEquals("completed", LearningProgress.status(context, "punctuation"))
    }

    @Test
    fun aCommitIsFollowedByPredictionsAndAPickedOneIsTypedAndPredictedFrom() {
        // No screen of this version installs the prediction plugin; its state is set as an install leaves it.
        context.getSharedPreferences(FeaturePlugins.PREFS, 0).edit().putBoolean("prediction.installed", true).putBoolean("prediction.enabled", true).commit()
        StubKeyStore.install()
        val k = start()
        k.keys("n", "i", "h", "a", "o", "空格")
        // Committing 你好 puts prediction keys such as 吗 and 啊 on the keyboard.
        assertTrue(k.keyBounds("吗") != null && k.keyBounds("啊") != null)
        k.keys("吗")
        assertEquals("你好吗", k.field.text.toString())
        // "你好吗" predicts nothing, so the last offer is gone.
        assertEquals(null, k.keyBounds("啊"))
    }

    @Test
    fun theKeyboardsAccessibilityActionsTypeSwitchAndDelete() {
        val k = start()
        assertTrue(k.accessibilityAction("h", "符号 。"))
        assertTrue(k.accessibilityAction("符号", "符号 《"))
        assertTrue(k.accessibilityAction("中", "切换英文"))
        // Each action does what its label names: h and 符号 type their symbols, and 中 switches to
        // English.
        assertTrue(k.service.keyboard.english)
        k.keys("a", "b")
        assertEquals("。《ab", k.field.text.toString())
        // The space bar's cursor action moves the caret one character, not to the start.
        assertTrue(k.accessibilityAction("空格", "光标左移"))
        // "。《ab" is 4 characters, so one step left puts the caret at 3.
        assertEquals(3, k.field.selectionStart)
        assertTrue(k.accessibilityAction("⌫", "删除全文"))
        assertEquals("", k.field.text.toString())
    }

    @Test
    fun theKeyboardsDailyCheckPutsAnUpdateDotOnSettingsWhichOpensTheUpdateScreen() {
        // The release is withdrawn in finally, so it stays published only while this test runs.
        ReleaseServer.publish("nightly", ReleaseServer.Release(java.io.File("target/update/cle.st-2.0.apk"), "2.0", 2, "2026-12-01", "新版本"))
        try {
            val k = start()
            // Waits for the keyboard's own check to find the release before opening the menu.
            Screens.waitFor { AppUpdates.available(context) }
            k.keys("菜单")
            assertTrue(k.service.keyboard.getUpdateAvailable())
            k.keys("设置")
            // With an update pending, the settings key opens UpdateActivity.
            assertEquals(UpdateActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
        } finally {
            ReleaseServer.withdraw("nightly")
        }
    }
}
