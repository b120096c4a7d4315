/*
 * Robolectric tests that drive a KeyboardView with synthetic touch events at computed window
 * positions and check the actions its callback reports, plus small checks of CompositionLine
 * layout and DeleteActions ranges. Setup builds a bare activity, installs the keyboard with a
 * callback that appends every reported action to `actions`, feeds it a snapshot of "nihao" with
 * four candidates, and idles the main looper. The helpers letter and at turn layout positions into
 * window coordinates. swipe and send dispatch events to the window's decor view, the way real
 * input arrives, so the tests compare the recorded action list against what a gesture should
 * produce.
 */
package st.clest.ime

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardViewTest {
    /**
     * One recorded callback call. Only three of the five callback arguments are kept, and data
     * class equality lets whole action lists be compared with assertEquals.
     */
    private data class Action(val name: String, val data: String?, val value: Int)

    /**
     * Filled in call order by the keyboard's callback and never reset between gestures within a
     * test, so tests that need a fresh list clear it themselves.
     */
    private val actions = mutableListOf<Action>()
    private lateinit var activity: Activity
    private lateinit var keyboard: KeyboardView

    @Before
    fun showKeyboard() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The callback's last two arguments are ignored, so no test can assert on them.
        keyboard = KeyboardView(activity) { name, data, value, _, _ -> actions += Action(name, data, value) }
        activity.setContentView(keyboard, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // "nihao" typed: the composition line and the candidate strip are shown above the keys.
        keyboard.updateSnapshot(JSONObject().put("session", 1).put("revision", 6).put("raw", "nihao").put("cursor", 5)
            .put("units", JSONArray("nihao".map { JSONObject().put("letter", it.toString()).put("tone", JSONObject.NULL) }))
            .put("segments", JSONArray().put(JSONObject().put("start", 0).put("end", 2)).put(JSONObject().put("start", 2).put("end", 5)))
            .put("selected", JSONArray()).put("selected_text", "")
            .put("candidates", JSONArray(listOf("你好" to 5, "拟好" to 5, "你" to 2, "尼" to 2).mapIndexed { i, (text, end) ->
                JSONObject().put("id", "6:$i").put("text", text).put("start", 0).put("end", end)
            })))
        // Runs the work posted by setContentView and updateSnapshot, so every test starts with the
        // candidate strip already in place.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Draws the window as the screen would and returns the picture. */
    private fun screen(): Bitmap {
        val root = activity.window.decorView
        // The bitmap matches the decor view's size and uses ARGB_8888, so getPixel returns full
        // colours with alpha for the strip check.
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    /**
     * Layout figures in these tests are in dp, and multiplying by this turns them into pixels.
     */
    private fun density() = keyboard.resources.displayMetrics.density

    /** Centre of a letter key in window coordinates: three rows of the qwerty layout below the strip. */
    private fun letter(key: Char): Pair<Float, Float> {
        // The index of the qwerty row that holds the key; a character in none of the rows gives
        // -1, and the list lookup below then throws.
        val row = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm").indexOfFirst { key in it }
        // One key width, taken as a tenth of the keyboard because the top row has ten keys.
        val unit = keyboard.width / 10f
        // The second and third rows are indented by half a unit and a whole unit. For example, 'n'
        // is in row 2 at index 5, so its left edge is unit + 5·unit = 6 units and its centre is
        // 6.5 units.
        val left = listOf(0f, unit / 2f, unit)[row] + "qwertyuiop asdfghjkl zxcvbnm".split(' ')[row].indexOf(key) * unit
        // Rows start 86dp down with a 57dp pitch, and the centre is 27.5dp into the row. Row 2
        // centres at 86 + 114 + 27.5 = 227.5dp, the same height the delete-drag test uses.
        return at(left + unit / 2f, (86f + row * 57f + 27.5f) * density())
    }

    private fun at(x: Float, y: Float): Pair<Float, Float> {
        // Touch events go to the decor view, so keyboard-local points are offset by the keyboard's
        // position in the window.
        val origin = IntArray(2).also { keyboard.getLocationInWindow(it) }
        return origin[0] + x to origin[1] + y
    }

    /** A finger goes down at [from], moves by (dx, dy) px in steps, and lifts unless told not to. */
    private fun swipe(from: Pair<Float, Float>, dx: Float, dy: Float, lift: Boolean = true) {
        // Draws the window once before the gesture, as the other touch tests do, so the keyboard
        // has been drawn before it gets events.
        screen()
        val root = activity.window.decorView
        // Every event of the gesture shares this down time, and each event time is down plus the
        // step's offset.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, fraction: Float, time: Long) {
            val event = MotionEvent.obtain(down, down + time, action, from.first + dx * fraction, from.second + dy * fraction, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0f, 0)
        // Four moves at 16ms intervals, each a quarter of the way. A 60dp drag reports 15, 30, 45
        // and 60dp of travel, and a zero offset makes the gesture a plain tap.
        for (step in 1..4) send(MotionEvent.ACTION_MOVE, step / 4f, step * 16L)
        // With lift false the pointer stays down, so the caller can check mid-gesture state and
        // send its own ACTION_UP.
        if (lift) send(MotionEvent.ACTION_UP, 1f, 80)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sends one event with the given pointers (id to window position) to the window. */
    private fun send(down: Long, time: Long, action: Int, vararg pointers: Pair<Int, Pair<Float, Float>>) {
        // Pointer ids are kept as given, so the same finger keeps its id across the down,
        // pointer-down and up events.
        val properties = pointers.map { (id, _) -> MotionEvent.PointerProperties().also { it.id = id; it.toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = pointers.map { (_, at) -> MotionEvent.PointerCoords().also { it.x = at.first; it.y = at.second; it.pressure = 1f; it.size = 1f } }
        // The multi-pointer form of obtain is used so several fingers can share one event, with
        // the touchscreen source and unit precision.
        val event = MotionEvent.obtain(down, down + time, action, pointers.size, properties.toTypedArray(), coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun drawsChineseKeysAndCandidateStrip() {
        val picture = screen()
        File("target").mkdirs()
        // Saves the drawn picture to target/keyboard.png so it can be looked at after the run.
        File("target/keyboard.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val origin = IntArray(2).also { keyboard.getLocationInWindow(it) }
        assertEquals((329 * density()).toInt(), keyboard.height)
        // The enter key is filled with the accent colour; the mode key reads 中 (Chinese layout).
        val enter = picture.getPixel(origin[0] + keyboard.width - (8 * density()).toInt(), origin[1] + (300 * density()).toInt())
        assertEquals(UiStyle.palette(activity).accent, enter)
        // Counts the opaque pixels along the strip row, 57dp down, that differ from the background
        // colour.
        val strip = (0 until keyboard.width).count { x ->
            val pixel = picture.getPixel(origin[0] + x, origin[1] + (57 * density()).toInt())
            pixel != UiStyle.palette(activity).background && Color.alpha(pixel) == 255
        }
        // The first candidate's tinted face and the other candidates' glyphs mark the strip row.
        assertTrue("candidate strip row is empty", strip > keyboard.width / 10)
        val (x, y) = letter('q')
        assertTrue(picture.getPixel(x.toInt(), y.toInt()) != UiStyle.palette(activity).background)
    }

    @Test
    fun letterTapSendsTheLetter() {
        // A swipe with no offset is a tap, so only the letter is reported, with value 0.
        swipe(letter('n'), 0f, 0f)
        assertEquals(listOf(Action("letter", "n", 0)), actions)
    }

    @Test
    fun spaceDragMovesTheCursor() {
        // Starts at 55% of the width, 292dp down on the space bar, and drags 60dp right. The
        // gesture opens with cursor_begin and cursor_preview and ends with cursor_commit carrying
        // 4.
        swipe(at(keyboard.width * 0.55f, 292f * density()), 60f * density(), 0f)
        assertEquals(listOf("cursor_begin", "cursor_preview"), actions.take(2).map { it.name })
        assertEquals(Action("cursor_commit", null, 4), actions.last())
    }

    @Test
    fun deleteDragSelectsAndDeletes() {
        // Starts at 90% of the width at the third letter row's height and drags 60dp left, which
        // produces the delete_begin, delete_preview and delete_commit sequence.
        swipe(at(keyboard.width * 0.9f, 227.5f * density()), -60f * density(), 0f)
        assertEquals(listOf("delete_begin", "delete_preview"), actions.take(2).map { it.name })
        assertEquals(Action("delete_commit", null, 4), actions.last())
    }

    @Test
    fun upSwipeOnALetterPicksATone() {
        // An upward drag of 45dp on 'i' reports the letter with value 2 rather than 0.
        swipe(letter('i'), 0f, -45f * density())
        assertEquals(listOf(Action("letter", "i", 2)), actions)
    }

    @Test
    fun downSwipeOnALetterTypesItsPunctuation() {
        // A 30dp drag down on 'h' reports an alternate carrying 。 instead of the letter.
        swipe(letter('h'), 0f, 30f * density())
        assertEquals(listOf(Action("alternate", "。", 0)), actions)
    }

    @Test
    fun overlappingKeysTypeInPressOrder() {
        screen()
        val n = 0 to letter('n')
        val i = 1 to letter('i')
        val down = SystemClock.uptimeMillis()
        send(down, 0, MotionEvent.ACTION_DOWN, n)
        // The pointer index 1 is shifted into the action, so the keyboard knows the second finger
        // is the one going down.
        send(down, 20, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, i)
        // The second key is released first; its letter waits for the key pressed before it.
        send(down, 40, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, i)
        assertEquals(emptyList<Action>(), actions)
        // Lifting the first finger releases n, and the held i follows it, so the order is press
        // order, not release order.
        send(down, 60, MotionEvent.ACTION_UP, n)
        assertEquals(listOf(Action("letter", "n", 0), Action("letter", "i", 0)), actions)
    }

    @Test
    fun candidateTapSendsItsIdUnlessTheInputChangedMeanwhile() {
        screen()
        // The strip runs from 32dp to 82dp; 拟好 is the second cell.
        val candidate = at(keyboard.width * 0.3f, 57f * density())
        val down = SystemClock.uptimeMillis()
        send(down, 0, MotionEvent.ACTION_DOWN, 0 to candidate)
        send(down, 30, MotionEvent.ACTION_UP, 0 to candidate)
        // Setup built candidate ids as "revision:index", so the second candidate at revision 6 is
        // "6:1".
        assertEquals(listOf(Action("candidate", "6:1", 0)), actions)
        actions.clear()
        send(down + 100, 0, MotionEvent.ACTION_DOWN, 0 to candidate)
        // The revision changes while the finger is still down on the strip, so the later lift must
        // not report the candidate picked against revision 6.
        keyboard.updateSnapshot(JSONObject(keyboard.snapshot.toString()).put("revision", 7))
        send(down + 100, 30, MotionEvent.ACTION_UP, 0 to candidate)
        assertEquals(emptyList<Action>(), actions)
        // The snapshot parked while the strip was held is shown once the finger lifts.
        assertEquals(7L, keyboard.snapshot.optLong("revision"))
    }

    @Test
    fun surfaceShowsTheKeyboardsHintWhileTheKeyIsHeld() {
        (keyboard.parent as ViewGroup).removeView(keyboard)
        // ImeSurface is built around the same keyboard, which was detached above because a view
        // can have only one parent.
        val surface = ImeSurface(activity, keyboard, {}, {})
        activity.setContentView(surface)
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails the test unless exactly one OperationPreview child exists.
        val preview = (0 until surface.childCount).map(surface::getChildAt).single { it is OperationPreview }
        val origin = letter('i')
        swipe(origin, 0f, -45f * density(), lift = false)
        assertEquals(View.VISIBLE, preview.visibility)
        assertEquals("i · 2 声 · 松手输入", preview.contentDescription)
        // The lift is sent straight to the decor view at the point where the held swipe stopped,
        // completing the up-swipe that picks tone 2.
        val end = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, origin.first, origin.second - 45f * density(), 0)
        activity.window.decorView.dispatchTouchEvent(end)
        assertEquals(View.INVISIBLE, preview.visibility)
        assertEquals(listOf(Action("letter", "i", 2)), actions)
    }
}


@RunWith(RobolectricTestRunner::class)
class CompositionLineTest {
    @Test
    fun chosenItemsSitBetweenSyllablesAtTheirRawIndex() {
        val snapshot = JSONObject().put("raw", "nihao")
            .put("units", JSONArray(List(5) { JSONObject().put("tone", if (it == 1) 3 else 0) }))
            .put("segments", JSONArray().put(JSONObject().put("start", 0).put("end", 2)).put(JSONObject().put("start", 2).put("end", 5)))
            .put("selected", JSONArray().put(JSONObject().put("at", 2).put("text", "好")))
        val paint = Paint().apply { textSize = 15f }
        val line = CompositionLine(2f)
        line.arrange(snapshot, paint)
        assertEquals(listOf(Triple("ni³", 0 to 2, -1), Triple("好", 2 to 2, 0), Triple("hao", 2 to 5, -1)),
            line.units.map { Triple(it.text, it.start to it.end, it.selectedIndex) })
        // Syllables are padded 5dp on each side and chosen items 7dp, laid edge to edge.
        assertEquals(paint.measureText("ni³") + 20f, line.units[0].right, 0.01f)
        assertEquals(paint.measureText("好") + 28f, line.units[1].right - line.units[1].left, 0.01f)
        assertTrue(line.units.zipWithNext().all { (a, b) -> a.right == b.left })
        assertEquals(line.units.last().right, line.extent)
    }
}

@RunWith(RobolectricTestRunner::class)
class DeleteActionsTest {
    @Test
    fun paragraphStageTakesOneAdjoiningLineBreakAndFullStageTheWholeText() {
        val text = "保留这段。\n删掉这段。"
        fun delete(document: AiDocument, stage: Int) = DeleteActions.range(document, stage)?.let { text.removeRange(it.start, it.end) }
        assertEquals("保留这段。", delete(AiDocument(1, text, text.length, text.length), 1))
        assertEquals("删掉这段。", delete(AiDocument(1, text, 2, 2), 1))
        assertEquals("", delete(AiDocument(1, text, 2, 2), 2))
        assertEquals(null, delete(AiDocument(1, text, 2, 2), 0))
        // A partial window can't prove the whole text.
        assertEquals(null, delete(AiDocument(1, text, 2, 2, complete = false), 2))
    }
}
