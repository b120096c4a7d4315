package st.clest.ime

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts the app under Robolectric: creates the launcher activity, or the one named by
 * -Dactivity=Name, with extras from -Dextra.<key>=<value> ("true"/"false" become boolean extras)
 * and the plugins named in -Dplugins turned on, resumes it, lets 3 s of the clock pass, writes
 * target/<Name>.png and prints the texts on screen.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        // Robolectric has no AndroidKeyStore; the stand-in holds the keys of the encrypted stores.
        st.clest.stub.StubKeyStore.install()
        // -Dplugins=ai,statistics: plugins on, as an install leaves them (no screen of this version installs "statistics").
        val plugins = RuntimeEnvironment.getApplication().getSharedPreferences(FeaturePlugins.PREFS, 0).edit()
        System.getProperty("plugins").orEmpty().split(',').filter { it.isNotBlank() }.forEach { plugins.putBoolean("$it.installed", true).putBoolean("$it.enabled", true) }
        plugins.commit()
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(if ('.' in name) name else "st.clest.ime.$name") as Class<Activity>
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }.forEach { key ->
            val value = System.getProperty(key)
            if (value == "true" || value == "false") intent.putExtra(key.removePrefix("extra."), value.toBoolean())
            else intent.putExtra(key.removePrefix("extra."), value)
        }
        // Animation frames then come at the frame rate as the clock advances, as on a device.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/${type.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${type.name} -> ${file.absolutePath}")
        texts(root).forEach(::println)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.isNotEmpty()) System.setProperty("activity", args[0])
            JUnitCore.main(AppStart::class.java.name)
        }
    }
}
