/*
 * Walks OnboardingActivity from its enable-keyboard screen to the first drill and on to the next
 * one, with the choreographer paused. Setting the default input method in secure settings and
 * building the activity again is what moves it past the setup screen. The drill is finished by
 * emitting the keyboard's "alternate" report on the field's private IME options.
 */
package st.clest.ime

import android.provider.Settings
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    @Test
    fun setupThenFirstDrillThenNextStep() {
        ShadowChoreographer.setPaused(true)
        val context = RuntimeEnvironment.getApplication()
        var activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertNotNull(Screens.find(activity, "启用 cle.st"))
        Screens.click(activity, "启用输入法")
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // With this app's service as the default input method, a newly built activity skips the
        // enable step.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "st.clest.ime/.ClestImeService")
        activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertNotNull(Screens.find(activity, "入门练习"))
        Screens.click(activity, "开始操作")
        val field = activity.findViewById<EditText>(R.id.tutorial_input)!!
        assertNotNull(Screens.find(activity, "完成后试下一招"))
        // The keyboard types the full stop by pulling down H and reports the alternate.
        field.setText("你好。")
        // Sends the report the keyboard would send, keyed by the field's privateImeOptions, after
        // the text already holds the full stop.
        TutorialSession.emit(field.privateImeOptions, "alternate")
        Screens.idle()
        assertEquals("completed", LearningProgress.status(context, "punctuation"))
        Screens.click(activity, "下一招")
        // Moving on advances the saved onboarding position from the first lesson to 1.
        assertEquals(1, OnboardingProgress.position(context))
        assertNotNull(Screens.find(activity, "删掉多余的字"))
    }
}
