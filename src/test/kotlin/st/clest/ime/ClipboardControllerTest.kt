/*
 * Tests the content library panel and the copied and input records behind it, all through the
 * running service. start() installs the StubKeyStore and activates the three library plugins with
 * the given consent. It seeds a ClipboardStore before the activity and service are built, and then
 * waits for everything to settle. Keyboard keys are pressed through the harness, while panel views
 * are found anywhere under service.root by their text or content description. Each action is
 * followed by settle(), which polls until the main looper is idle, the service's resources are
 * ready and no input commands are outstanding.
 */
package st.clest.ime

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import st.clest.stub.StubKeyStore

/** The content library panel and the copy / input records behind it, driven through the service. */
@RunWith(RobolectricTestRunner::class)
class ClipboardControllerTest {
    private lateinit var harness: KeyboardHarness
    private lateinit var service: ClestImeService
    private lateinit var field: EditText
    private val context get() = RuntimeEnvironment.getApplication()

    /** The library plugins are installed; copied and input history record unless [consent] is false. */
    private fun start(consent: Boolean = true, seed: ClipboardStore.() -> Unit = {}) {
        StubKeyStore.install()
        for (id in listOf("common", "copied", "input")) FeaturePlugins.installActivated(context, id, consent)
        ClipboardStore(context).seed()
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        field = activity.first
        harness = KeyboardHarness(activity, field)
        service = harness.service
        settle()
    }

    // Main-thread work and animations run until the workers have been quiet for a while.
    private fun settle() {
        // The deadline is measured on SystemClock, and each idleFor call moves that clock forward
        // by 20 ms. The loop therefore gives up after about 1000 passes if the service never stays
        // quiet.
        val deadline = SystemClock.uptimeMillis() + 20_000
        var quiet = 0
        while (quiet < 15 && SystemClock.uptimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
            // A pass counts as quiet only when all three conditions hold, and any busy pass resets
            // the count. Fifteen quiet passes in a row are needed before the loop ends.
            quiet = if (service.input.resourcesReady && service.input.outstandingCommands == 0 && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
        }
    }

    /** Presses keys of the service's keyboard by their accessible names. */
    private fun keys(vararg names: String) {
        harness.keys(*names)
        settle()
    }

    private fun touch(target: View, x: Float, y: Float, dx: Float) {
        // All events share one down time, and the main looper is idled after each one so that its
        // handlers run between events. With dx = -0.6 × width, six moves 30 ms apart step x left
        // in sixths, and the up event lands at 200 ms on the full offset.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, fraction: Float, time: Long) {
            val event = MotionEvent.obtain(down, down + time, action, x + dx * fraction, y, 0)
            target.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(MotionEvent.ACTION_DOWN, 0f, 0)
        if (dx != 0f) for (step in 1..6) send(MotionEvent.ACTION_MOVE, step / 6f, step * 30L)
        send(MotionEvent.ACTION_UP, 1f, 200)
        settle()
    }

    /**
     * Walks the tree depth first, each parent before its children, starting from the service's
     * root view.
     */
    private fun views(view: View = service.root): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun shown(label: String) = views().filter {
        // A view matches by its text or its content description, and only shown views count. tap
        // presses the first match in tree order, so when labels are duplicated the earliest view
        // is the one pressed.
        it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label)
    }

    private fun tap(label: String) {
        (shown(label).firstOrNull() ?: error("nothing shows $label")).performClick()
        settle()
    }

    /**
     * single() throws unless exactly one shown EditText carries the label.
     */
    private fun write(label: String, text: String) = shown(label).filterIsInstance<EditText>().single().setText(text)

    // Texts of the shown rows, in order.
    private fun rows() = views().filter { it.isShown }.mapNotNull { view ->
        view.contentDescription?.toString()?.takeIf { it.startsWith("插入 ") }?.removePrefix("插入 ")
    }

    private fun copy(text: String, sensitive: Boolean = false) {
        val clip = ClipData.newPlainText("text", text)
        // The clip is marked sensitive through EXTRA_IS_SENSITIVE in its description extras.
        if (sensitive) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        service.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
        settle()
    }

    @Test
    fun phrasesKeyOpensThePanelWithItsThreeSections() {
        start()
        keys("短语库")
        // The "，已选中" suffix marks the selected tab, and the panel opens on 常用.
        assertEquals(1, shown("常用，已选中").size)
        assertEquals(1, shown("最近复制").size)
        assertEquals(1, shown("最近输入").size)
        assertFalse(service.keyboard.isShown)
        tap("键盘")
        assertTrue(service.keyboard.isShown)
    }

    @Test
    fun commonPhraseIsAddedAndEditedAndAnEmptyTextIsRefused() {
        start()
        keys("短语库")
        tap("添加")
        write("短语名称", "问候")
        write("短语正文", "你好呀")
        tap("保存")
        assertEquals(listOf("问候 · 你好呀"), rows())
        // A saved common phrase also appears among the keyboard's quick phrases.
        assertEquals(listOf("你好呀"), service.keyboard.quickPhrases.map { it.text })
        tap("管理 问候 · 你好呀")
        tap("编辑")
        write("短语正文", " ")
        tap("保存")
        // The store refuses a blank text: the editor stays and the phrase keeps its text.
        assertEquals(1, shown("编辑内容").size)
        assertEquals(listOf("你好呀"), ClipboardStore(context).state().list(true).map { it.text })
        write("短语正文", "您好")
        tap("保存")
        assertEquals(listOf("问候 · 您好"), rows())
    }

    @Test
    fun commonPhrasesMoveAndAreSearched() {
        // A true last argument to put seeds common entries, kept in insertion order. A false one,
        // as in the pinning test, seeds a copied entry.
        start { put(null, "第一条", "", true); put(null, "第二条", "", true) }
        keys("短语库")
        assertEquals(listOf("第一条", "第二条"), rows())
        tap("管理 第二条")
        tap("上移")
        assertEquals(listOf("第二条", "第一条"), rows())
        tap("搜索")
        write("搜索短语库", "一")
        // The first 搜索 tap opens the 搜索短语库 box, and tapping again after typing 一 filters the rows
        // down to 第一条. 全部 brings back both.
        tap("搜索")
        assertEquals(listOf("第一条"), rows())
        tap("全部")
        assertEquals(2, rows().size)
    }

    @Test
    fun aPhraseIsInsertedIntoTheFieldAndDeleted() {
        start { put(null, "明天见", "", true) }
        keys("短语库")
        // Inserting a phrase writes it into the field and returns to the keyboard.
        tap("插入 明天见")
        assertEquals("明天见", field.text.toString())
        assertTrue(service.keyboard.isShown)
        keys("短语库")
        tap("管理 明天见")
        tap("删除")
        assertEquals(emptyList<String>(), rows())
        // With no rows left, the section shows the 还没有内容 placeholder.
        assertEquals(1, shown("还没有内容").size)
    }

    @Test
    fun pinningMovesAnEntryBetweenCopiedAndCommon() {
        start { put(null, "复制来的", "", false) }
        keys("短语库")
        // An entry seeded as copied does not show under 常用 until it is pinned, and unpinning moves
        // it back out.
        assertEquals(emptyList<String>(), rows())
        tap("最近复制")
        assertEquals(listOf("复制来的"), rows())
        tap("管理 复制来的")
        tap("固定")
        assertEquals(emptyList<String>(), rows())
        tap("常用")
        assertEquals(listOf("复制来的"), rows())
        tap("管理 复制来的")
        tap("取消固定")
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun copiedTextIsRecordedOnceConsentedAndSensitiveClipsAreNot() {
        start(consent = false)
        // The first clip arrives while copied history has no consent, so it is not kept.
        // configureHistory then turns recording on, and the sensitive clip after that is still
        // skipped, which leaves one row.
        copy("before consent")
        FeaturePlugins.configureHistory(context, "copied", true, 100, 7)
        copy("after consent")
        copy("secret", sensitive = true)
        keys("短语库")
        tap("最近复制")
        assertEquals(listOf("after consent"), rows())
    }

    @Test
    fun committedTextAppearsInInputHistory() {
        start()
        keys("n", "i", "h", "a", "o", "你好")
        assertEquals("你好", field.text.toString())
        keys("短语库")
        tap("最近输入")
        assertEquals(listOf("你好"), rows())
    }

    @Test
    fun literalTextAFinishedCompositionAndAPasteAreRecordedAndCountedUnderTheirSource() {
        // Statistics recording is switched on before the service starts. counted reads the total
        // under "source.<name>", or 0 when there is no current record.
        Screens.recordStatistics(context)
        fun counted(source: String) = InputStatistics.get(context).current?.total("source.$source") ?: 0L
        start()
        // English letters and a full stop go in as literal text; 你好 is finished by picking 你 then 好.
        keys("中", "h", "i", "EN", "n", "i", "h", "a", "o", "你", "好", "h:down")
        assertEquals("hi你好。", field.text.toString())
        keys("短语库")
        tap("最近输入")
        assertEquals(listOf("hi你好。"), rows())
        tap("插入 hi你好。")
        harness.finish()
        Screens.waitFor { counted("paste") > 0 }
        // "hi你好。" has five characters, and all five count as manual. Inserting the same text back
        // from the library counts five more under paste, once finish() has closed the session.
        assertEquals(5L, counted("manual"))
        assertEquals(5L, counted("paste"))
    }

    @Test
    fun aFreshClipOffersAPasteThatPastesOrIsDismissed() {
        start()
        copy("dismissed")
        // A fresh clip sets pasteToken, and dismissing the suggestion clears it. The next clip is
        // then pasted through its suggestion key.
        assertNotNull(service.keyboard.pasteToken)
        keys("关闭粘贴建议")
        assertNull(service.keyboard.pasteToken)
        copy("pasted")
        keys("粘贴刚复制的内容")
        assertEquals("pasted", field.text.toString())
    }

    @Test
    fun aSwipeMovesBetweenTheSections() {
        start()
        keys("短语库")
        // The drag starts at a fraction of the pager's width, 70% down its height, and moves by a
        // fraction of that width. A negative fraction drags left, toward the next section.
        fun swipe(from: Float, by: Float) {
            val pages = views().filterIsInstance<PanelSwipeLayout>().single()
            val origin = IntArray(2).also { pages.getLocationInWindow(it) }
            touch(pages.rootView, origin[0] + pages.width * from, origin[1] + pages.height * 0.7f, pages.width * by)
        }
        swipe(0.8f, -0.6f)
        assertEquals(1, shown("最近复制，已选中").size)
        swipe(0.2f, 0.6f)
        assertEquals(1, shown("常用，已选中").size)
        // Nothing lies before the first page: the pages spring back.
        swipe(0.2f, 0.6f)
        assertEquals(1, shown("常用，已选中").size)
    }
}
