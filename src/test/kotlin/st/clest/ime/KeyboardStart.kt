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
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the keyboard on TestEditorActivity's first field (or -Dfield=second) and taps the keys
 * named in -Dkeys: comma-separated key labels as the keyboard names them (n, 空格, ⌫, 中, 粘贴, a
 * candidate's text ...), each optionally with a swipe `:up`, `:down`, `:left`, `:right` and a
 * distance in dp (`中:up65`, `空格:right60`), or `:hold` for a long press. The field's text is printed after each key, and the
 * keyboard's picture goes to target/keyboard-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        val field: EditText = if (System.getProperty("field") == "second") activity.second else activity.first
        val service = Robolectric.buildService(ClestImeService::class.java).create().get()
        val view = service.onCreateInputView()
        val info = EditorInfo().apply { packageName = activity.packageName; fieldId = field.id }
        val connection = field.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        service.onStartInputView(info, false)
        activity.addContentView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        settle(service)
        File("target").mkdirs()
        val root = activity.window.decorView
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { picture ->
            root.draw(Canvas(picture))
            File("target/keyboard-start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("field: ${field.text}")
        for (key in System.getProperty("keys").orEmpty().split(',').filter { it.isNotBlank() }) {
            press(service.keyboard, key.trim())
            settle(service)
            println("$key -> field: ${field.text}")
        }
    }

    /** Runs main-thread work until the input worker has nothing outstanding. */
    private fun settle(service: ClestImeService) {
        val deadline = SystemClock.uptimeMillis() + 20_000
        var quiet = 0
        while (quiet < 15 && SystemClock.uptimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            quiet = if (service.input.resourcesReady && service.input.outstandingCommands == 0 &&
                !service.snapshot.optBoolean("decoding") && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
        }
    }

    /** A finger goes down on the named key, slides as asked and lifts. */
    private fun press(keyboard: KeyboardView, spec: String) {
        val name = spec.substringBefore(':')
        val gesture = spec.substringAfter(':', "")
        val direction = gesture.takeWhile(Char::isLetter)
        val distance = gesture.dropWhile(Char::isLetter).toFloatOrNull() ?: when (direction) {
            "up" -> 45f; "down" -> 30f; else -> 60f
        }
        // Keys are laid out while the keyboard draws, as on screen.
        keyboard.rootView.let { root -> root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))) }
        val bounds = keyBounds(keyboard, name) ?: error("no key named $name")
        val density = keyboard.resources.displayMetrics.density
        val (dx, dy) = when (direction) {
            "up" -> 0f to -distance; "down" -> 0f to distance
            "left" -> -distance to 0f; "right" -> distance to 0f; else -> 0f to 0f
        }
        val origin = IntArray(2).also { keyboard.getLocationInWindow(it) }
        val x = origin[0] + bounds.exactCenterX()
        val y = origin[1] + bounds.exactCenterY()
        val window = keyboard.rootView
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, fraction: Float, time: Long) {
            val event = MotionEvent.obtain(down, down + time, action, x + dx * density * fraction, y + dy * density * fraction, 0)
            window.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(MotionEvent.ACTION_DOWN, 0f, 0)
        if (direction == "hold") {
            // A long press: the finger stays down while the keyboard's own timers run.
            SystemClock.sleep(800)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800))
        } else if (direction.isNotEmpty()) for (step in 1..6) {
            SystemClock.sleep(30)
            send(MotionEvent.ACTION_MOVE, step / 6f, step * 30L)
        }
        send(MotionEvent.ACTION_UP, 1f, 200)
    }

    /** Bounds of the key whose accessible name is [name], in the keyboard's coordinates. */
    private fun keyBounds(keyboard: KeyboardView, name: String): Rect? {
        val provider = keyboard.accessibilityNodeProvider
        for (id in 0 until 4096) {
            val node = provider.createAccessibilityNodeInfo(id) ?: continue
            if (node.contentDescription?.toString() == name) return Rect().also(node::getBoundsInParent)
        }
        return null
    }
}
