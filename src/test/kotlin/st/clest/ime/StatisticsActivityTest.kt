/*
 * Checks the statistics screen and the counting done while typing. The first test sets the
 * plugin's installed flag, gives consent through the screen's dialog and submits a sample. It then
 * exports the state as JSON to a registered output URI and clears it. The second types four keys
 * into the test editor through KeyboardHarness and reads the totals. Both install StubKeyStore
 * first and wait with waitFor, since results arrive after background work.
 */
package st.clest.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import st.clest.ime.Screens.recordStatistics
import st.clest.ime.Screens.waitFor
import st.clest.stub.StubKeyStore

@RunWith(RobolectricTestRunner::class)
class StatisticsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Every step here that changes data is confirmed through the latest dialog's positive button.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun theScreenTakesConsentRecordsExportsAndClears() {
        StubKeyStore.install()
        // The plugin catalog has no statistics entry to install from, so its installed flag is set here.
        context.getSharedPreferences(FeaturePlugins.PREFS, Context.MODE_PRIVATE).edit().putBoolean("statistics.installed", true).commit()
        val activity = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        waitFor { find(activity, "开始留下输入足迹") != null }
        click(activity, "开始留下输入足迹")
        confirm()
        // Recording must be on and the consent button gone before the sample is submitted.
        waitFor { FeaturePlugins.recording(context, "statistics") && find(activity, "开始留下输入足迹") == null }
        val statistics = InputStatistics.get(context)
        // The export below asserts 4 for source.manual, equal to the character count of 你好世界.
        statistics.submit(statistics.ticket(), "s1", "full", "manual", text = "你好世界")
        click(activity, "数据")
        assertTrue(find(activity, "正在记录") != null)
        val file = Uri.parse("content://documents/statistics.json")
        val exported = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(file, exported)
        click(activity, "导出统计 JSON")
        confirm()
        // The export confirmation starts the picker only later, so the request is awaited before
        // it is answered.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        waitFor { ShadowToast.getTextOfLatestToast() == "统计已导出" }
        assertEquals(4L, InputStatistics.State.read(JSONObject(exported.toString())).total("source.manual"))
        click(activity, "清空统计与成就")
        confirm()
        // Clearing is done once the current state has no days left.
        waitFor { statistics.current?.days?.isEmpty() == true }
        assertEquals(emptyMap<String, InputStatistics.Day>(), statistics.current!!.days)
    }

    @Test
    fun keysAndBackspacesTypedAreCounted() {
        StubKeyStore.install()
        recordStatistics(context)
        val editor = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        KeyboardHarness(editor, editor.first).keys("n", "i", "空格", "⌫")
        val statistics = InputStatistics.get(context)
        // Four taps reach keys.full, while action.keys is asserted as 3, so the backspace, counted
        // under action.backspace, is left out of action.keys.
        waitFor { statistics.current?.total("action.backspace") == 1L }
        assertEquals(3L, statistics.current!!.total("action.keys"))
        assertEquals(4L, statistics.current!!.total("keys.full"))
    }
}
