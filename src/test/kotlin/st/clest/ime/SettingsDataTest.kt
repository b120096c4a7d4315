/*
 * Drives the settings screen, opened on its data page, through Robolectric to check the personal
 * dictionary and lexicon imports. Helpers click a labelled button, then either fill the dialog or
 * answer the document picker with a registered content URI. They then wait for the toast that
 * reports the background work, and PersonalStore and ResourceStore are read afterwards to see what
 * was stored. The first test takes one custom word through add, export, remove and import. The
 * second builds a lexicon zip in memory, checks that the engine uses it, then shows that a file
 * without a manifest leaves the installed version unchanged.
 */
package st.clest.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import st.clest.ime.Screens.click
import st.clest.ime.Screens.find
import st.clest.ime.Screens.waitFor
import st.clest.stub.StubKeyStore

@RunWith(RobolectricTestRunner::class)
class SettingsDataTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = StubKeyStore.install()

    /**
     * The "page" extra selects the data page; setup() takes the activity through create, start and
     * resume so its views exist before any lookup.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java, Intent(context, SettingsActivity::class.java).putExtra("page", "data")).setup().get()

    /**
     * The toast is the only sign the test gets that the save finished, so a wrong expected text
     * makes waitFor fail after its 400 tries.
     */
    private fun addWord(activity: Activity, word: String, reading: String, toast: String) {
        click(activity, "添加自定义词语与读音")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Fields are taken in view order, so the word must be the first EditText of the dialog and
        // the reading the second.
        val fields = Screens.views(dialog.window!!.decorView).filterIsInstance<EditText>()
        fields[0].setText(word); fields[1].setText(reading)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == toast }
    }

    /**
     * The request read here is the one the click just started; it is answered with RESULT_OK and
     * data as its URI, the way a document picker replies.
     */
    private fun pick(activity: Activity, button: String, data: Uri) {
        click(activity, button)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(data))
    }

    /**
     * Takes 0 when the "custom" key is absent, so an empty store and one with an empty array read
     * alike.
     */
    private fun custom() = PersonalStore(context).read().data.optJSONArray("custom")?.length() ?: 0

    @Test
    fun customWordsAreAddedListedRemovedAndThePersonalDictionaryExportedAndImported() {
        val activity = open()
        // The engine refuses a reading that does not give every character a syllable.
        addWord(activity, "张三", "zhang1", "词语或读音无效")
        // The refused reading leaves no entry behind.
        assertEquals(0, custom())
        addWord(activity, "张三", "zhang1 san1", "已添加，下次打开键盘生效")
        // The row's content description starts with this label, and Screens.find matches
        // descriptions by prefix.
        waitFor { find(activity, "移除自定义词：张三") != null }
        val file = Uri.parse("content://documents/clest-personal.json")
        val exported = ByteArrayOutputStream()
        // Whatever the screen writes to this URI lands in exported, so the JSON is parsed straight
        // from memory.
        shadowOf(context.contentResolver).registerOutputStream(file, exported)
        pick(activity, "导出个人词库", file)
        assertEquals("张三", JSONObject(exported.toString()).getJSONArray("custom").getJSONObject(0).getString("text"))
        click(activity, "移除自定义词：张三")
        waitFor { find(activity, "移除自定义词：张三") == null }
        assertEquals(0, custom())
        // The bytes just exported are served back, so the import restores exactly the word that
        // was removed.
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream(exported.toByteArray()))
        pick(activity, "导入个人词库", file)
        waitFor { ShadowToast.getTextOfLatestToast() == "已导入，下次打开键盘生效" }
        assertEquals(1, custom())
    }

    @Test
    fun aLexiconZipIsImported() {
        // A header line, then rows of word, reading and a number separated by tabs.
        val lex = "clest-lex 1\n张三\tzhang1 san1\t100\n明天\tming2 tian1\t90\n".toByteArray()
        // Lowercase hex SHA-256 of the lexicon bytes, two digits per byte; the manifest carries it
        // so the import can check base.lex against it.
        val sha = MessageDigest.getInstance("SHA-256").digest(lex).joinToString("") { "%02x".format(it) }
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use {
                it.putNextEntry(ZipEntry("base.lex")); it.write(lex)
                // The version "7" named here is what ResourceStore reports after the import.
                it.putNextEntry(ZipEntry("manifest.json")); it.write("""{"sha256":"$sha","format":1,"version":"7"}""".toByteArray())
                // One correction maps "ign" to "ing", which is how the typed "mign" is taken as
                // "ming".
                it.putNextEntry(ZipEntry("corrections.json")); it.write("""[{"from":"ign","to":"ing"}]""".toByteArray())
            }
        }.toByteArray()
        val activity = open()
        val file = Uri.parse("content://documents/lexicon.zip")
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream(zip))
        pick(activity, "导入词库文件", file)
        waitFor { ShadowToast.getTextOfLatestToast() == "词库已更新，下次打开键盘生效" }
        val bundle = ResourceStore.load(context)
        assertEquals("7", bundle.version)
        // The engine opens the imported lexicon, and its corrections read "mign" as "ming".
        Engine(bundle).use { engine ->
            engine.call("corrections", "entries" to JSONArray(bundle.corrections))
            "migntian".forEach { engine.event("insert", "text" to it.toString(), "tone" to null) }
            // Each letter of "migntian" goes in as its own insert event with no tone, and the
            // first candidate must be 明天 from the imported rows.
            assertEquals("明天", engine.call("snapshot").getJSONArray("candidates").getJSONObject(0).getString("text"))
        }
        // An archive without its manifest leaves the lexicon as it was.
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream(lex))
        // The same URI now serves the bare lexicon text instead of a zip, so there is no manifest
        // to check.
        pick(activity, "导入词库文件", file)
        waitFor { ShadowToast.getTextOfLatestToast() == "无法导入此文件，原词库未改变" }
        // A fresh load still reports version "7" after the refused import.
        assertEquals("7", ResourceStore.load(context).version)
    }
}
