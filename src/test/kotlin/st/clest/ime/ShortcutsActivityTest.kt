/*
 * Exercises the screen that edits the shortcut actions of each key. Each test opens
 * ShortcutsActivity on the key named by the "key" extra and drains the main looper. It then finds
 * views by their exact text, clicks the nearest ancestor that has a click listener and reads
 * PullUpShortcuts back to see what was saved. The slot key changes with the picker: "c" becomes
 * "down:c" after a gesture, then "down:en:c" after a layout. Tests cover the picker, catalog
 * actions with their scope parameter and reordering, the trial box and reset, a refused hint, and
 * the buttons of the starter recommendations screen.
 */
package st.clest.ime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Native graphics mode lets root.draw render real pixels into the bitmap written out below.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortcutsActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The expected form of an "edit" binding, with scope "default" unless given, for comparison
     * with what PullUpShortcuts.load returns.
     */
    private fun edit(id: String, scope: String = "default") = ShortcutAction.Binding("edit", id, scope = scope)

    /**
     * The idle() after setup runs work that creation posted, so the editor is built before any
     * lookup.
     */
    private fun open(key: String): ShortcutsActivity =
        Robolectric.buildActivity(ShortcutsActivity::class.java, Intent().putExtra("key", key)).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects the decor view and all its descendants depth-first, with each parent before its
     * children.
     */
    private fun views(activity: Activity): List<View> {
        val out = ArrayList<View>()
        fun walk(view: View) {
            out.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /**
     * Skips EditTexts, so text typed into a search or hint field is never taken for a label; on a
     * miss, the error lists every TextView text found.
     */
    private fun textView(activity: Activity, text: String) =
        views(activity).filterIsInstance<TextView>().firstOrNull { it !is EditText && it.text.toString() == text && it.isShown }
            ?: error("no view \"$text\" in ${views(activity).filterIsInstance<TextView>().map { it.text }}")

    /** Clicks the view showing text, or the row that holds it. */
    private fun click(activity: Activity, text: String) {
        var view: View = textView(activity, text)
        // Climbs parents until one has a listener; the cast throws if the top of the tree is
        // reached without one.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }

    /**
     * first() throws when the drawn layout has no cap for this key.
     */
    private fun cap(activity: Activity, key: String) =
        views(activity).filterIsInstance<KeyConfigurationKeyboard.Cap>().first { it.key == key }

    @Test
    fun opensOnTheKeyFromTheExtraAndDrawsTheEditor() {
        val activity = open("a")
        assertEquals("a", activity.key)
        assertTrue(cap(activity, "a").isSelected)
        // The defaults of "a": select the paragraph, then the full text.
        textView(activity, "第 1 档 · 选择文字")
        textView(activity, "第 2 档 · 选择文字")
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which setup() has already measured.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The PNG is only written out for viewing; nothing is asserted on it.
        File("target/shortcuts.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // SymbolsActivity forwards to the symbols key.
        val symbols = Robolectric.buildActivity(SymbolsActivity::class.java).setup().get()
        val next = shadowOf(symbols).nextStartedActivity
        assertEquals(ShortcutsActivity::class.java.name, next.component?.className)
        assertEquals("symbols", next.getStringExtra("key"))
        assertTrue(symbols.isFinishing)
    }

    @Test
    fun keyLayoutAndGestureOnThePickerNameTheSlot() {
        val activity = open("a")
        // Tapping a cap makes its bare key the slot.
        cap(activity, "c").performClick(); idle()
        assertEquals("c", activity.key)
        assertTrue(cap(activity, "c").isSelected)
        // A gesture is written as a prefix before the layout: "down:c", then "down:en:c" once 英文
        // is chosen, and up leaves no gesture prefix, giving "en:c".
        click(activity, "下滑")
        assertEquals("down:c", activity.key)
        click(activity, "英文")
        assertEquals("down:en:c", activity.key)
        click(activity, "上滑")
        assertEquals("en:c", activity.key)
        // Tap exists on function keys only; a letter falls back to up.
        cap(activity, "space").performClick(); idle()
        click(activity, "轻点")
        assertEquals("tap:space", activity.key)
        // textView throws if this row is missing, so the line checks that the tap slot shows the
        // key's own function.
        textView(activity, "这个键原有的功能")
        cap(activity, "q").performClick(); idle()
        assertEquals("en:q", activity.key)
        click(activity, "数字")
        // Switching layout to 数字 selects "num:1" rather than keeping q.
        assertEquals("num:1", activity.key)
    }

    @Test
    fun actionsFromTheCatalogWithParametersAreSavedAndReordered() {
        val activity = open("b")
        click(activity, "添加动作")
        click(activity, "编辑操作")
        click(activity, "复制")
        // Choosing 复制 under 编辑操作 saves one binding with the default scope.
        assertEquals(listOf(edit("copy")), PullUpShortcuts.load(context)["b"])
        // The scope parameter opens inline on the card.
        click(activity, "处理范围：优先选中文字，否则当前段落")
        // Options appear when the expand transition ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        click(activity, "全文")
        // Picking 全文 rewrites the same binding with scope "full", without adding a second one.
        assertEquals(listOf(edit("copy", "full")), PullUpShortcuts.load(context)["b"])
        // A search from the picker's root finds entries of every category.
        click(activity, "添加动作")
        // The first EditText is the picker's search box; idle() lets the filtered entries show
        // before the click.
        views(activity).filterIsInstance<EditText>().first().setText("撤销")
        idle()
        click(activity, "撤销")
        // A new action is appended after the existing one.
        assertEquals(listOf(edit("copy", "full"), edit("undo")), PullUpShortcuts.load(context)["b"])
        // Move the first card down through its accessibility action.
        val card = textView(activity, "第 1 档 · 复制").parent.parent.parent as View
        // performAccessibilityAction returns true only when the delegate handled the action.
        assertTrue(card.accessibilityDelegate.performAccessibilityAction(card, 16932866, null))
        idle()
        assertEquals(listOf(edit("undo"), edit("copy", "full")), PullUpShortcuts.load(context)["b"])
        // A move from cards drawn before the change is refused.
        assertFalse(activity.move(0, 1, listOf(edit("copy", "full"), edit("undo"))))
        assertEquals(listOf(edit("undo"), edit("copy", "full")), PullUpShortcuts.load(context)["b"])
        // The hint direction of this key, then the default one.
        click(activity, "横向")
        // The horizontal direction is stored for "b" alone, while the default stays vertical.
        assertEquals(ShortcutAction.PreviewLayout.HORIZONTAL, PullUpShortcuts.previewLayouts(context).forKey("b"))
        assertEquals(ShortcutAction.PreviewLayout.VERTICAL, PullUpShortcuts.previewLayouts(context).default)
    }

    @Test
    fun trialBoxShowsTheSavedActionsAndResetRestoresTheDefaults() {
        // "a" is bound to paste before the screen opens, so the screen shows that binding from the
        // start.
        PullUpShortcuts.save(context, PullUpShortcuts.load(context) + ("a" to listOf(edit("paste"))))
        val activity = open("a")
        click(activity, "试一试")
        textView(activity, "第 1 档 · 粘贴 · 编辑操作")
        // The trial field takes focus as soon as the trial box opens.
        assertTrue(views(activity).any { it is EditText && it.hasFocus() })
        // This back only leaves the trial box, since the reset button is found next; the back at
        // the end finishes the activity.
        activity.onBackPressed(); idle()
        click(activity, "恢复默认动作")
        // After the reset, the stored list for "a" equals defaults()["a"], and the editor shows
        // the second default tier again.
        assertEquals(PullUpShortcuts.defaults()["a"], PullUpShortcuts.load(context)["a"])
        textView(activity, "第 2 档 · 选择文字")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefusedBindingIsReportedAndNotSaved() {
        val activity = open("down:h")
        val field = views(activity).filterIsInstance<EditText>().first()
        // single() requires exactly one binding in this slot; its hint must already fill the first
        // EditText.
        val saved = PullUpShortcuts.load(context)["down:h"]!!.single().hint
        assertEquals(saved, field.text.toString())
        // A down hint must be one glyph.
        field.setText("ab")
        // onEditorAction with DONE submits the field as the keyboard's done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("一个字符"))
        // The refused text is only reported; the stored hint keeps its earlier value.
        assertEquals(saved, PullUpShortcuts.load(context)["down:h"]!!.single().hint)
    }

    @Test
    fun starterRecommendationsButtonsOpenTheirScreens() {
        val activity = Robolectric.buildActivity(StarterRecommendationsActivity::class.java).setup().get()
        idle()
        // Each call clicks one button and takes the next started intent. The button text is used
        // as the assertion message, so a failure names the button.
        fun opens(text: String, screen: String): Intent {
            click(activity, text)
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(text, "st.clest.ime.$screen", next.component?.className)
            return next
        }
        opens("开始定制", "ShortcutsActivity")
        opens("看看功能视频", "FeatureVideoActivity")
        assertEquals("free", opens("自由试打", "TutorialActivity").getStringExtra("lesson"))
        opens("加入公开构建群", "CommunityActivity")
        assertEquals("home", opens("回到首页", "MainActivity").getStringExtra("tab"))
        // The screen finishes after these clicks.
        assertTrue(activity.isFinishing)
    }
}
