package st.clest.ime

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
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
    private data class Action(val name: String, val data: String?, val value: Int)

    private val actions = mutableListOf<Action>()
    private lateinit var activity: Activity
    private lateinit var keyboard: KeyboardView

    @Before
    fun showKeyboard() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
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
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Draws the window as the screen would and returns the picture. */
    private fun screen(): Bitmap {
        val root = activity.window.decorView
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    private fun density() = keyboard.resources.displayMetrics.density

    /** Centre of a letter key in window coordinates: three rows of the qwerty layout below the strip. */
    private fun letter(key: Char): Pair<Float, Float> {
        val row = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm").indexOfFirst { key in it }
        val unit = keyboard.width / 10f
        val left = listOf(0f, unit / 2f, unit)[row] + "qwertyuiop asdfghjkl zxcvbnm".split(' ')[row].indexOf(key) * unit
        return at(left + unit / 2f, (86f + row * 57f + 27.5f) * density())
    }

    private fun at(x: Float, y: Float): Pair<Float, Float> {
        val origin = IntArray(2).also { keyboard.getLocationInWindow(it) }
        return origin[0] + x to origin[1] + y
    }

    /** A finger goes down at [from], moves by (dx, dy) px in steps, and lifts. */
    private fun swipe(from: Pair<Float, Float>, dx: Float, dy: Float) {
        screen()
        val root = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, fraction: Float, time: Long) {
            val event = MotionEvent.obtain(down, down + time, action, from.first + dx * fraction, from.second + dy * fraction, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0f, 0)
        for (step in 1..4) send(MotionEvent.ACTION_MOVE, step / 4f, step * 16L)
        send(MotionEvent.ACTION_UP, 1f, 80)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun drawsChineseKeysAndCandidateStrip() {
        val picture = screen()
        File("target").mkdirs()
        File("target/keyboard.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val origin = IntArray(2).also { keyboard.getLocationInWindow(it) }
        assertEquals((329 * density()).toInt(), keyboard.height)
        // The enter key is filled with the accent colour; the mode key reads 中 (Chinese layout).
        val enter = picture.getPixel(origin[0] + keyboard.width - (8 * density()).toInt(), origin[1] + (300 * density()).toInt())
        assertEquals(UiStyle.palette(activity).accent, enter)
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
        swipe(letter('n'), 0f, 0f)
        assertEquals(listOf(Action("letter", "n", 0)), actions)
    }

    @Test
    fun spaceDragMovesTheCursor() {
        swipe(at(keyboard.width * 0.55f, 292f * density()), 60f * density(), 0f)
        assertEquals(listOf("cursor_begin", "cursor_preview"), actions.take(2).map { it.name })
        assertEquals(Action("cursor_commit", null, 4), actions.last())
    }

    @Test
    fun deleteDragSelectsAndDeletes() {
        swipe(at(keyboard.width * 0.9f, 227.5f * density()), -60f * density(), 0f)
        assertEquals(listOf("delete_begin", "delete_preview"), actions.take(2).map { it.name })
        assertEquals(Action("delete_commit", null, 4), actions.last())
    }

    @Test
    fun upSwipeOnALetterPicksATone() {
        swipe(letter('i'), 0f, -45f * density())
        assertEquals(listOf(Action("letter", "i", 2)), actions)
    }

    @Test
    fun downSwipeOnALetterTypesItsPunctuation() {
        swipe(letter('h'), 0f, 30f * density())
        assertEquals(listOf(Action("alternate", "。", 0)), actions)
    }
}
