package st.clest.ime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun homeTabsAndLessonsList() {
        ShadowChoreographer.setPaused(true)
        // No daily update check: its result would arrive after this test's main looper is gone.
        AppUpdates.setEnabled(RuntimeEnvironment.getApplication(), false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setup not seen yet: the first resume opens onboarding over the home page.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertNotNull(Screens.find(activity, "准备你的键盘"))

        Screens.click(activity, "功能")
        assertNotNull(Screens.find(activity, "可安装插件"))
        assertNull(Screens.find(activity, "已安装插件"))
        Screens.click(activity, "设置")
        assertNotNull(Screens.find(activity, "版本更新"))
        Screens.click(activity, "首页")
        Screens.click(activity, "操作练习")
        Lessons.basics.forEach { assertNotNull(it.title, Screens.find(activity, it.title)) }

        Screens.click(activity, "补一个标点")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, started.component?.className)
        assertEquals("punctuation", started.getStringExtra("lesson"))
        // Back from the lessons page returns to home instead of closing the app.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertNotNull(Screens.find(activity, "准备你的键盘"))
        assertFalse(activity.isFinishing)
    }
}
