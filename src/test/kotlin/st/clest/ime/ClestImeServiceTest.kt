/*
 * Drives the input method end to end through a KeyboardHarness built on the first field of a
 * TestEditorActivity. Each test presses keys by their labels, and some labels carry a colon and a
 * gesture such as ":down", ":left40" or ":hold". The test then checks the field's text and
 * selection, the "raw" string in the service's snapshot, or the listed candidates. A new activity
 * and harness are built before every test, so no text or composition carries over from one test to
 * the next.
 */
package st.clest.ime

import android.view.inputmethod.BaseInputConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The keyboard's jobs, driven by finger touches on the service's own input view. */
@RunWith(RobolectricTestRunner::class)
class ClestImeServiceTest {
    private lateinit var keyboard: KeyboardHarness
    private val service get() = keyboard.service
    private val field get() = keyboard.field

    @Before
    fun startInput() {
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        keyboard = KeyboardHarness(activity, activity.first)
    }

    private fun settle() = keyboard.settle()
    private fun keys(vararg specs: String) = keyboard.keys(*specs)
    private fun candidates() = keyboard.candidates()

    @Test
    fun typedPinyinShowsCandidatesAndATapCommitsOne() {
        // Letters only compose: raw holds "nihao" and the field stays empty until a candidate is
        // tapped, and the tap also clears raw.
        keys("n", "i", "h", "a", "o")
        assertEquals("nihao", service.snapshot.optString("raw"))
        assertTrue(candidates().toString(), "你好" in candidates())
        assertEquals("", field.text.toString())
        keys("你好")
        assertEquals("你好", field.text.toString())
        assertEquals("", service.snapshot.optString("raw"))
    }

    @Test
    fun spaceCommitsTheFirstCandidate() {
        keys("n", "i", "h", "a", "o")
        val first = candidates().first()
        keys("空格")
        assertEquals(first, field.text.toString())
    }

    @Test
    fun aCandidateCoveringPartOfTheInputStaysWhileTheRestComposes() {
        // 我 covers only "wo", so it goes into the field while "xihuan" keeps composing. Once 喜欢 is
        // picked, no composing span is left, which BaseInputConnection reports as -1.
        keys("w", "o", "x", "i", "h", "u", "a", "n", "我")
        assertEquals("我", field.text.toString())
        assertEquals("xihuan", service.snapshot.optString("raw"))
        assertTrue(candidates().toString(), "喜欢" in candidates())
        keys("喜欢")
        assertEquals("我喜欢", field.text.toString())
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(field.text))
    }

    @Test
    fun enterCommitsTheRawLetters() {
        keys("n", "i", "h", "a", "o", "回车，拼音原样上屏")
        assertEquals("nihao", field.text.toString())
    }

    @Test
    fun deleteRemovesALetterThenACharacterOfTheField() {
        // Space commits the "ni" candidate and "ha" starts a new composition. The first ⌫ trims
        // raw to "h", the second removes that letter, and the third deletes the committed
        // character from the field.
        keys("n", "i", "空格", "h", "a", "⌫")
        assertEquals("h", service.snapshot.optString("raw"))
        keys("⌫", "⌫")
        assertEquals("", service.snapshot.optString("raw"))
        assertEquals("", field.text.toString())
    }

    @Test
    fun aCharacterDeletedAfterMoreTextThanTheCheckedContextComesBackWithUndo() {
        // The text before 你 runs 88 characters past EditorGuard.CONTEXT. The deletion therefore
        // lies outside that window, and "⌫:down" must still bring 你 back.
        val long = "a".repeat(EditorGuard.CONTEXT + 88)
        field.setText(long + "你")
        field.setSelection(field.length())
        settle()
        keys("⌫")
        assertEquals(long, field.text.toString())
        keys("⌫:down")
        assertEquals(long + "你", field.text.toString())
    }

    @Test
    fun layoutsSwitchAndShiftGivesCapitals() {
        // After 中, letters go straight into the field and an up swipe on h gives a capital.
        // "EN:up65" then switches to the NUMBERS layout, so 4 and 2 follow as digits.
        keys("中", "h:up", "i")
        assertEquals("Hi", field.text.toString())
        keys("EN:up65", "4", "2")
        assertEquals(KeyLayout.NUMBERS, service.keyboard.keyLayout)
        assertEquals("Hi42", field.text.toString())
    }

    @Test
    fun downSwipeTypesPunctuation() {
        keys("h:down")
        assertEquals("。", field.text.toString())
    }

    @Test
    fun spaceDragMovesTheCursor() {
        // After "abc" the cursor sits at 3 and the drag moves it into 0..2. The expected text uses
        // selectionStart - 1 because x has already moved the cursor one place on. For example, a
        // cursor dragged to 1 ends at 2, which gives "axbc".
        keys("中", "a", "b", "c", "空格:left40")
        assertTrue(field.selectionStart in 0..2)
        keys("x")
        assertEquals("abc".substring(0, field.selectionStart - 1) + "x" + "abc".substring(field.selectionStart - 1), field.text.toString())
    }

    @Test
    fun deleteDragRemovesTheCharactersItCovers() {
        // The commit comes right after the last preview; it must not overtake it.
        keys("中", "a", "b", "c", "d", "⌫:left40")
        assertEquals("a", field.text.toString())
        keys("EN", "n", "i", "h", "a", "o", "⌫:left30")
        assertEquals("nih", service.snapshot.optString("raw"))
    }

    @Test
    fun longPressOnACandidateOffersItsReadingsToPickWith() {
        // Holding a candidate shows one button per reading, and each button's accessible name
        // starts with "以 ". Tapping "hang2" still commits the character 行 itself.
        keys("x", "i", "n", "g", "行:hold")
        val readings = keyboard.views(android.widget.Button::class.java).filter { it.contentDescription?.startsWith("以 ") == true }
        // base.lex's readings, then pinyin4j's others.
        assertEquals(listOf("xing2", "hang2", "hang4", "heng2", "xing4"), readings.map { it.text.toString() })
        readings[1].performClick()
        settle()
        assertEquals("行", field.text.toString())
    }

    @Test
    fun menuSelectsAllPastesAndUndoes() {
        keys("中", "a", "b", "菜单", "全选")
        // Select all covers both letters, so the selection is 0..2. Copying, moving right and
        // pasting then doubles them to "abab", and undo and redo toggle that paste. Cutting
        // everything empties the field, and one undo restores all four letters.
        assertEquals(0 to 2, field.selectionStart to field.selectionEnd)
        keys("复制", "光标右移", "粘贴")
        assertEquals("abab", field.text.toString())
        keys("撤销")
        assertEquals("ab", field.text.toString())
        keys("重做")
        assertEquals("abab", field.text.toString())
        keys("全选", "剪切")
        assertEquals("", field.text.toString())
        keys("撤销")
        assertEquals("abab", field.text.toString())
    }

    @Test
    fun theLastLineOfTextTheFieldHeldIsDeletedAndUndone() {
        field.setText("你好\n再见")
        field.setSelection(field.length())
        // The harness binds again after the text is set, so the session starts with two lines and
        // the cursor at the end. The up swipe removes "再见" together with its newline, the down
        // swipe restores it, and afterwards the preview has no description.
        keyboard.bind()
        settle()
        keys("⌫:up25")
        assertEquals("你好", field.text.toString())
        keys("⌫:down")
        assertEquals("你好\n再见", field.text.toString())
        assertEquals(null, keyboard.views(OperationPreview::class.java).single().contentDescription)
    }

    @Test
    fun aCommittedWordIsUndoneAndRedone() {
        st.clest.stub.StubKeyStore.install()
        // Space commits 你好, and the menu's 撤销 takes that whole commit back. "返回键盘" returns to the
        // letters, where "ma" then appends 吗 after the redone word.
        keys("n", "i", "h", "a", "o", "空格", "菜单", "撤销")
        assertEquals("", field.text.toString())
        keys("重做")
        assertEquals("你好", field.text.toString())
        keys("撤销", "重做", "返回键盘", "m", "a", "空格")
        assertEquals("你好吗", field.text.toString())
        assertEquals(null, keyboard.views(OperationPreview::class.java).single().contentDescription)
    }
}
