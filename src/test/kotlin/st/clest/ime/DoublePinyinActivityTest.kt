/*
 * Walks DoublePinyinActivity through one long sequence in which each step relies on the scheme the
 * one before it saved. The test picks 自然码, copies it as a custom scheme with zh and ch swapped
 * plus a syllable override, and then exports the result. It shares the scheme through
 * SchemeShareProvider and finally imports a broken copy. Results are read back through
 * DoublePinyinSchemes, the shadow content resolver and the latest toast.
 */
package st.clest.ime

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.EditText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import st.clest.ime.Screens.click
import st.clest.ime.Screens.find
import st.clest.ime.Screens.waitFor

@RunWith(RobolectricTestRunner::class)
class DoublePinyinActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aSchemeIsChosenCopiedEditedExportedSharedAndABadFileRefused() {
        FeaturePlugins.install(context, "double_pinyin")
        // The share step queries a URI under this provider's authority, so the provider is
        // registered first.
        Robolectric.setupContentProvider(SchemeShareProvider::class.java, "${context.packageName}.schemes")
        val activity = Robolectric.buildActivity(DoublePinyinActivity::class.java).setup().get()
        click(activity, "自然码")
        click(activity, "使用此方案")
        waitFor { find(activity, "当前正在使用") != null }
        assertEquals("ziranma", DoublePinyinSchemes.selected(context).id)
        click(activity, "查看键位")
        assertNotNull(find(activity, "zh，按键 V"))
        // The copy swaps zh and ch and is saved as the scheme in use.
        click(activity, "复制为自定义方案")
        (find(activity, "声母 zh 编码") as EditText).setText("i")
        (find(activity, "声母 ch 编码") as EditText).setText("v")
        // An override line may have spaces around its equals sign.
        click(activity, "音节覆盖")
        Screens.views(activity.window.decorView).filterIsInstance<EditText>().single { it.contentDescription == "音节覆盖" }.setText("hao = hq")
        click(activity, "保存并使用")
        waitFor { find(activity, "我的方案") != null }
        val saved = DoublePinyinSchemes.selected(context)
        assertEquals("自然码副本", saved.name)
        // With zh moved to i, 中 (zh + ong) encodes as "is", and 国 (g + uo) stays "go", which gives
        // "isgo".
        assertEquals("isgo", DoublePinyinSchemes.examples(context).getString("中国"))
        // The override line "hao = hq" is stored with the spaces around its equals sign dropped.
        assertEquals("hq", saved.scheme.getJSONObject("overrides").getString("hao"))
        // Export writes the validated scheme to the picked document.
        val exported = ByteArrayOutputStream()
        val target = Uri.parse("content://documents/scheme.json")
        shadowOf(context.contentResolver).registerOutputStream(target, exported)
        click(activity, "导出方案文件")
        // The document picker's result is fed back with the target URI, and registerOutputStream
        // captures the bytes written there.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(target))
        waitFor { ShadowToast.getTextOfLatestToast() == "方案文件已导出" }
        assertEquals(saved.scheme.toString(), JSONObject(exported.toString()).toString())
        // Sharing hands out a provider address that serves the same bytes' name and size.
        click(activity, "分享方案")
        @Suppress("DEPRECATION")
        val stream = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The size that the provider reports for the shared URI has to equal the number of bytes
        // the export wrote.
        context.contentResolver.query(stream, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(exported.size().toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // A file whose scheme leaves a final without a key is refused with the engine's message.
        activity.back()
        Screens.idle()
        // A copy of the saved scheme without its "iong" final is imported, and the toast names the
        // syllable jiong, which can no longer be encoded.
        val broken = JSONObject(saved.scheme.toString()).apply { getJSONObject("finals").remove("iong") }
        val source = Uri.parse("content://documents/broken.json")
        shadowOf(context.contentResolver).registerInputStream(source, ByteArrayInputStream(broken.toString().toByteArray()))
        click(activity, "导入方案文件")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(source))
        waitFor { ShadowToast.getTextOfLatestToast() == "音节 jiong 没有编码" }
    }
}
