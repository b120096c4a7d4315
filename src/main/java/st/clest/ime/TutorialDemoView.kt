/*
 * Plays an animated demo of one lesson. A DemoStoryboard built from the lesson supplies the steps
 * and the total duration, and a DemoSceneRenderer draws the storyboard at the current phase that
 * DemoMotionView provides.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Canvas

class TutorialDemoView @JvmOverloads constructor(
    context: Context,
    lesson: Lesson = Lessons.basics.first(),
    onFinished: (() -> Unit)? = null,
    looping: Boolean = false,
) : DemoMotionView(context, onFinished, looping) {
    internal val story = DemoStoryboard(context, lesson)
    private val renderer = DemoSceneRenderer(context, story)

    init {
        val palette = AppUi.colors(context)
        background = AppUi.surface(context, palette.utility, 14, false)
        // The spoken description leaves out the label of the last step, then ends with the lesson
        // task.
        contentDescription = "操作示范：${lesson.brief}。${story.steps.dropLast(1).joinToString("；") { it.label }}。${lesson.task}"
        importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override val durationMillis: Long get() = story.duration

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The last argument is true when UiStyle reports that motion is disabled.
        renderer.draw(canvas, width, height, phase, !UiStyle.motionEnabled())
    }
}
