/*
 * Runs the real service through KeyboardHarness to check that bindings stored by PullUpShortcuts
 * act on letter-key swipes. Each test saves its slots before start(), so the keyboard has them
 * when it first binds. Slot names join a direction, an optional "en" part and the letter.
 */
package st.clest.ime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The letter keys' swipes run the bindings saved for them on the shortcuts screen. */
@RunWith(RobolectricTestRunner::class)
class KeyShortcutsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Adds to what is already stored. Map plus replaces a slot of the same name, and each slot
     * gets a one-element binding list.
     */
    private fun save(vararg slots: Pair<String, ShortcutAction.Binding>) =
        PullUpShortcuts.save(context, PullUpShortcuts.load(context) + slots.map { (slot, binding) -> slot to listOf(binding) })

    private fun start(): KeyboardHarness {
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        return KeyboardHarness(activity, activity.first)
    }

    /**
     * Reads the notice from the description of the one OperationPreview; single() fails if there
     * is none or more than one.
     */
    private fun KeyboardHarness.notice() = views(OperationPreview::class.java).single().contentDescription?.toString()

    @Test
    fun aDownSwipeTypesItsSymbolAndShowsItsHintAndEnglishSwipesCopyAndSelectTheirScope() {
        save(
            "down:j" to ShortcutAction.Binding("symbol", "★", hint = "★"),
            "down:en:c" to ShortcutAction.Binding("edit", "copy", scope = "paragraph", hint = "⎘"),
            "en:a" to ShortcutAction.Binding("edit", "select_all"),
        )
        val k = start()
        k.keys("j:down")
        // The key's symbol action names the saved hint and runs the same binding.
        assertTrue(k.accessibilityAction("j", "符号 ★"))
        // 中 switches to English, so c's down-swipe uses the "down:en:c" slot. Its paragraph scope
        // copies the whole "★★ok" and leaves the caret at offset 4, the text's end.
        k.keys("中", "o", "k", "c:down")
        assertEquals("★★ok", k.field.text.toString())
        assertEquals("★★ok", k.service.readClipboardText())
        assertEquals(4, k.field.selectionStart)
        // The "en:a" slot is run by a's up-swipe here, selecting offsets 0 to 4.
        k.keys("a:up")
        assertEquals(0 to 4, k.field.selectionStart to k.field.selectionEnd)
    }

    @Test
    fun anUnavailableBindingReportsWhyAndOneChangedSinceTheKeyboardDrewItIsDropped() {
        save("down:j" to ShortcutAction.Binding("emoji", "😊", hint = "😊"))
        val k = start()
        k.keys("j:down")
        // No emoji plugin is installed, so nothing is typed and the preview gives the install
        // prompt instead.
        assertEquals("", k.field.text.toString())
        assertTrue(k.notice().orEmpty().startsWith("请先安装"))
        // Saved anew while the keyboard is up: the first swipe only redraws the key, the next one types.
        save("down:j" to ShortcutAction.Binding("symbol", "★", hint = "★"))
        k.keys("j:down")
        assertEquals("", k.field.text.toString())
        k.keys("j:down")
        assertEquals("★", k.field.text.toString())
    }
}
