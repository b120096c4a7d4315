package st.clest.ime

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DoublePinyinSchemesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aCopiedSchemeIsEditedExportedSharedAndImportedBack() {
        FeaturePlugins.install(context, "double_pinyin")
        val xiaohe = DoublePinyinSchemes.selected(context)
        assertEquals("xiaohe", xiaohe.id)
        assertEquals("vsgo", DoublePinyinSchemes.examples(context).getString("中国"))
        // A copy with zh and ch swapped is saved as a new custom scheme and selected.
        val draft = org.json.JSONObject(xiaohe.scheme.toString()).put("name", "我的方案")
        draft.getJSONObject("initials").put("zh", "i").put("ch", "v")
        val saved = DoublePinyinSchemes.save(context, null, draft)
        assertEquals(saved.id, DoublePinyinSchemes.selected(context).id)
        assertEquals("isgo", DoublePinyinSchemes.examples(context).getString("中国"))
        assertThrows(IllegalArgumentException::class.java) { DoublePinyinSchemes.save(context, "xiaohe", draft) }
        val exported = DoublePinyinSchemes.export(saved)
        assertEquals(saved.scheme.toString(), DoublePinyinSchemes.importBytes(exported).toString())
        // The share goes through the provider, which serves the exported file read-only.
        Robolectric.setupContentProvider(SchemeShareProvider::class.java, "${context.packageName}.schemes")
        val share = SchemeShareProvider.intent(context, saved)
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("application/json", context.contentResolver.getType(uri))
        context.contentResolver.query(uri, null, null, null, null)!!.use { row ->
            row.moveToFirst()
            assertEquals(uri.lastPathSegment, row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(exported.size.toLong(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertThrows(IllegalArgumentException::class.java) { context.contentResolver.getType(Uri.withAppendedPath(uri, "x")) }
        // A file whose scheme lacks a syllable's final is refused with the engine's message.
        val broken = org.json.JSONObject(xiaohe.scheme.toString()).apply { getJSONObject("finals").remove("iong") }
        val error = assertThrows(IllegalArgumentException::class.java) { DoublePinyinSchemes.importBytes(broken.toString().toByteArray()) }
        assertEquals("音节 jiong 没有编码", error.message)
        assertTrue(DoublePinyinLearning.prompts(context).any { it.text == "中国" && it.code == "isgo" && "zh → i" in it.focus })
    }
}
