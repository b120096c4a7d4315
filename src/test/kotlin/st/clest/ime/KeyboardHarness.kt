package st.clest.ime

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.FrameLayout
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The input method service bound to a field of [activity] the way Android binds it, and keys pressed by
 * finger touches on its input view. Shared by KeyboardStart and the keyboard's tests.
 */
internal class KeyboardHarness(val activity: Activity, val field: EditText, private val configure: EditorInfo.() -> Unit = {}) {
    val service: ClestImeService = Robolectric.buildService(ClestImeService::class.java).create().get()

    init {
        val view = service.onCreateInputView()
        bind()
        activity.addContentView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        settle()
    }

    /** Starts input on the field again, as when the field comes back. */
    fun bind() {
        val info = EditorInfo()
        val direct = field.onCreateInputConnection(info)
        // As Android's binding does, each call runs on the field's (main) thread, whichever thread of the service makes it;
        // settle() keeps that thread running.
        val connection = Proxy.newProxyInstance(InputConnection::class.java.classLoader, arrayOf(InputConnection::class.java)) { _, method, args ->
            val call = FutureTask { try { method.invoke(direct, *args.orEmpty()) } catch (e: InvocationTargetException) { throw e.cause!! } }
            if (Looper.getMainLooper().isCurrentThread) call.run() else Handler(Looper.getMainLooper()).post(call)
            try { call.get() } catch (e: ExecutionException) { throw e.cause!! }
        } as InputConnection
        info.apply { packageName = activity.packageName; fieldId = field.id; configure() }
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        service.onStartInputView(info, false)
    }

    /** The field loses the keyboard. */
    fun finish() {
        service.onFinishInputView(true)
        service.onFinishInput()
        settle()
    }

    /** Runs main-thread work until the input worker has nothing outstanding. */
    fun settle() {
        val deadline = SystemClock.uptimeMillis() + 20_000
        var quiet = 0
        while (quiet < 15 && SystemClock.uptimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            quiet = if (service.input.resourcesReady && service.input.outstandingCommands == 0 &&
                !service.snapshot.optBoolean("decoding") && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
        }
    }

    /**
     * Presses each key named by its accessible label, with an optional swipe and distance in dp
     * (`h:down`, `中:up65`, `空格:left40`; `⌫:left40back` goes there and back before lifting) or `:hold` for a long press,
     * and waits for the keyboard to settle;
     * [held] runs while the finger is still down.
     */
    fun keys(vararg specs: String, held: () -> Unit = {}) = specs.forEach { spec ->
        val keyboard = service.keyboard
        val name = spec.substringBefore(':')
        val gesture = spec.substringAfter(':', "")
        val direction = gesture.takeWhile(Char::isLetter)
        val back = gesture.endsWith("back")
        val distance = gesture.removeSuffix("back").dropWhile(Char::isLetter).toFloatOrNull() ?: when (direction) {
            "up" -> 45f; "down" -> 30f; else -> 60f
        }
        val bounds = keyBounds(name) ?: error("no key named $name")
        val density = keyboard.resources.displayMetrics.density
        val (dx, dy) = when (direction) {
            "up" -> 0f to -distance; "down" -> 0f to distance
            "left" -> -distance to 0f; "right" -> distance to 0f; else -> 0f to 0f
        }
        val origin = IntArray(2).also { keyboard.getLocationInWindow(it) }
        val window = keyboard.rootView
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, fraction: Float, time: Long) {
            val event = MotionEvent.obtain(down, down + time, action, origin[0] + bounds.exactCenterX() + dx * density * fraction,
                origin[1] + bounds.exactCenterY() + dy * density * fraction, 0)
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
        if (back) for (step in 5 downTo 0) {
            SystemClock.sleep(30)
            send(MotionEvent.ACTION_MOVE, step / 6f, 360L - step * 30L)
        }
        held()
        send(MotionEvent.ACTION_UP, if (back) 0f else 1f, if (back) 400 else 200)
        settle()
    }

    /** A finger drags [view] from its centre by [dy] dp (down when positive) and lifts. */
    fun drag(view: View, dy: Float) {
        val at = IntArray(2).also(view::getLocationInWindow)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val distance = dy * view.resources.displayMetrics.density
        val down = SystemClock.uptimeMillis()
        for (step in 0..7) {
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 7 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(down, down + step * 100L, action, x, y + distance * minOf(step, 6) / 6f, 0)
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        animate()
    }

    /** Lets the animations in progress run to their end. */
    fun animate() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        settle()
    }

    /** Bounds of the key whose accessible name is [name], in the keyboard's coordinates (laid out as it draws). */
    fun keyBounds(name: String): Rect? {
        draw()
        val provider = service.keyboard.accessibilityNodeProvider
        for (id in 0 until 4096) {
            val node = provider.createAccessibilityNodeInfo(id) ?: continue
            if (node.contentDescription?.toString() == name) return Rect().also(node::getBoundsInParent)
        }
        return null
    }

    /** Runs the accessibility action labelled [label] on the key named [name], as TalkBack would. */
    fun accessibilityAction(name: String, label: String): Boolean {
        draw()
        val provider = service.keyboard.accessibilityNodeProvider
        val id = (0 until 4096).first { provider.createAccessibilityNodeInfo(it)?.contentDescription?.toString() == name }
        val action = provider.createAccessibilityNodeInfo(id)!!.actionList.first { it.label?.toString() == label }
        return provider.performAction(id, action.id, null).also { settle() }
    }

    /** Draws the window once, as the screen would, and returns its picture. */
    fun draw(): Bitmap {
        val root = service.keyboard.rootView
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    fun candidates(): List<String> = service.snapshot.optJSONArray("candidates")?.let { array ->
        List(array.length()) { array.getJSONObject(it).getString("text") }
    }.orEmpty()

    /** Views of [type] under [view] (the input view when not named). */
    fun <T : View> views(type: Class<T>, view: View = service.root): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { views(type, view.getChildAt(it)) }
        else -> emptyList()
    }
}
