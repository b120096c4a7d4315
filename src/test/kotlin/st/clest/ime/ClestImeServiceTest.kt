package st.clest.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The keyboard's jobs, driven by finger touches on the service's own input view. */
@RunWith(RobolectricTestRunner::class)
class ClestImeServiceTest {
    private lateinit var service: ClestImeService
    private lateinit var field: EditText

    @Before
    fun startInput() {
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        field = activity.first
        service = Robolectric.buildService(ClestImeService::class.java).create().get()
        val view = service.onCreateInputView()
        val info = EditorInfo().apply { packageName = activity.packageName; fieldId = field.id }
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        service.onStartInputView(info, false)
        activity.addContentView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        settle()
    }

    private fun settle() {
        val deadline = SystemClock.uptimeMillis() + 20_000
        var quiet = 0
        while (quiet < 15 && SystemClock.uptimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            quiet = if (service.input.resourcesReady && service.input.outstandingCommands == 0 &&
                !service.snapshot.optBoolean("decoding") && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
        }
    }

    /** Presses each key named by its accessible label, with an optional swipe (`h:down`, `中:up65`). */
    private fun keys(vararg specs: String) = specs.forEach { spec ->
        val keyboard = service.keyboard
        val root = keyboard.rootView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        val name = spec.substringBefore(':')
        val direction = spec.substringAfter(':', "").takeWhile(Char::isLetter)
        val distance = spec.substringAfter(':', "").dropWhile(Char::isLetter).toFloatOrNull() ?: if (direction == "down") 30f else 45f
        val provider = keyboard.accessibilityNodeProvider
        val bounds = (0 until 4096).firstNotNullOfOrNull { id ->
            provider.createAccessibilityNodeInfo(id)?.takeIf { it.contentDescription?.toString() == name }
        }?.let { node -> Rect().also(node::getBoundsInParent) } ?: error("no key named $name")
        val density = keyboard.resources.displayMetrics.density
        val (dx, dy) = when (direction) {
            "up" -> 0f to -distance; "down" -> 0f to distance; "left" -> -distance to 0f; "right" -> distance to 0f; else -> 0f to 0f
        }
        val origin = IntArray(2).also { keyboard.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, fraction: Float, time: Long) {
            val event = MotionEvent.obtain(down, down + time, action, origin[0] + bounds.exactCenterX() + dx * density * fraction,
                origin[1] + bounds.exactCenterY() + dy * density * fraction, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(MotionEvent.ACTION_DOWN, 0f, 0)
        if (direction == "hold") shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800))
        else if (direction.isNotEmpty()) for (step in 1..6) { SystemClock.sleep(30); send(MotionEvent.ACTION_MOVE, step / 6f, step * 30L) }
        send(MotionEvent.ACTION_UP, 1f, 200)
        settle()
    }

    private fun candidates(): List<String> = service.snapshot.optJSONArray("candidates")?.let { array ->
        List(array.length()) { array.getJSONObject(it).getString("text") }
    }.orEmpty()

    @Test
    fun typedPinyinShowsCandidatesAndATapCommitsOne() {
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
    fun enterCommitsTheRawLetters() {
        keys("n", "i", "h", "a", "o", "回车，拼音原样上屏")
        assertEquals("nihao", field.text.toString())
    }

    @Test
    fun deleteRemovesALetterThenACharacterOfTheField() {
        keys("n", "i", "空格", "h", "a", "⌫")
        assertEquals("h", service.snapshot.optString("raw"))
        keys("⌫", "⌫")
        assertEquals("", service.snapshot.optString("raw"))
        assertEquals("", field.text.toString())
    }

    @Test
    fun layoutsSwitchAndShiftGivesCapitals() {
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
        keys("x", "i", "n", "g", "行:hold")
        fun buttons(view: android.view.View): List<android.widget.Button> = when (view) {
            is android.widget.Button -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
            else -> emptyList()
        }
        val readings = buttons(service.root)
        assertEquals(listOf("xing2", "hang2"), readings.map { it.text.toString() })
        readings[1].performClick()
        settle()
        assertEquals("行", field.text.toString())
    }

    @Test
    fun menuSelectsAllPastesAndUndoes() {
        keys("中", "a", "b", "菜单", "全选")
        assertEquals(0 to 2, field.selectionStart to field.selectionEnd)
        keys("复制", "光标右移", "粘贴")
        assertEquals("abab", field.text.toString())
        keys("撤销")
        assertEquals("ab", field.text.toString())
    }
}
