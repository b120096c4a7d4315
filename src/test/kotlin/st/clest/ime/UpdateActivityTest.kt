package st.clest.ime

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    @Test
    fun manualCheckWithoutServerReportsFailure() {
        // No daily check on opening, so the failure can only come from the button.
        AppUpdates.setEnabled(RuntimeEnvironment.getApplication(), false)
        val activity = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        assertNotNull(Screens.find(activity, "当前版本 1.0"))
        assertNull(Screens.find(activity, "暂时无法检查更新，请稍后重试。"))
        Screens.click(activity, "检查更新")
        Screens.waitFor { !AppUpdates.checking && Screens.find(activity, "暂时无法检查更新，请稍后重试。") != null }
        assertNotNull(Screens.find(activity, "检查更新"))
    }
}
