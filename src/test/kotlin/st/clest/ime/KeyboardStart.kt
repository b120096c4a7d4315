package st.clest.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import st.clest.stub.StubKeyStore

/**
 * Starts the keyboard on TestEditorActivity's first field (or -Dfield=second) and taps the keys
 * named in -Dkeys: comma-separated key labels as the keyboard names them (n, 空格, ⌫, 中, 粘贴, a
 * candidate's text ...), each optionally with a swipe `:up`, `:down`, `:left`, `:right` and a
 * distance in dp (`中:up65`, `空格:right60`), or `:hold` for a long press. The field's text is printed after each key, and the
 * keyboard's picture goes to target/keyboard-start.png. -Dplugins names plugins to turn on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardStart {
    @Test
    fun start() {
        // The device's key store, which the personal dictionary encrypts with.
        StubKeyStore.install()
        // -Dplugins=emoji,prediction: plugins on, as an install leaves them (no screen of this version installs "prediction").
        val plugins = RuntimeEnvironment.getApplication().getSharedPreferences(FeaturePlugins.PREFS, 0).edit()
        System.getProperty("plugins").orEmpty().split(',').filter { it.isNotBlank() }.forEach { plugins.putBoolean("$it.installed", true).putBoolean("$it.enabled", true) }
        plugins.commit()
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        val field: EditText = if (System.getProperty("field") == "second") activity.second else activity.first
        val keyboard = KeyboardHarness(activity, field)
        File("target").mkdirs()
        val root = activity.window.decorView
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { picture ->
            root.draw(Canvas(picture))
            File("target/keyboard-start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("field: ${field.text}")
        for (key in System.getProperty("keys").orEmpty().split(',').filter { it.isNotBlank() }) {
            keyboard.keys(key.trim())
            println("$key -> field: ${field.text}")
        }
    }
}
