/*
 * Hosts the renderer in a looping 24-second DemoMotionView animation. It plays only when the
 * caller has enabled it and the view is actually on screen. Attach, window-visibility changes and
 * scroll events all lead to `updateVisibility`, which starts or stops playback. `onDraw` passes
 * the current phase to the renderer and switches to the still layout when motion is disabled.
 * `add` appends a full-width, 208dp-tall instance to a LinearLayout.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.LinearLayout

/**
 * A looping showcase of the feature plugins. It plays only while it is active
 * and visible on screen.
 */
class PluginShowcaseView(context: Context) : DemoMotionView(context, looping = true) {
    private val renderer = PluginShowcaseRenderer(context)
    // Playback follows visibility; scroll changes re-check it.
    private var active = true
    private val visibleBounds = Rect()
    /**
     * Registered on attach and removed on detach, so scrolling a parent re-checks whether the view
     * is still on screen.
     */
    private val scrollObserver = ViewTreeObserver.OnScrollChangedListener { updateVisibility() }
    /**
     * One full pass of phase from 0 to 1, giving each plugin an equal share of the 24 seconds.
     */
    override val durationMillis = 24_000L

    init {
        background = AppUi.surface(context, AppUi.colors(context).utility, 14, false)
        contentDescription = "插件用途示例：双拼两键输入音节；Emoji 完整分类表情；常用文本保存回复；复制历史取回复制内容；输入历史找回写过的文字；AI 翻译消息。按需安装。"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /** Turns playback on or off; playing also requires the view to be visible. */
    fun setPresentationActive(value: Boolean) {
        active = value
        updateVisibility()
    }

    private fun updateVisibility() {
        val visible = active && isAttachedToWindow && isShown && windowVisibility == VISIBLE &&
            getGlobalVisibleRect(visibleBounds)
        if (visible) {
            // The `playing` check stops repeated scroll callbacks from restarting a loop that is
            // already running.
            if (!playing) replay()
        } else stop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(scrollObserver)
        // Deferred until after layout so the visible-rect check sees real bounds.
        post { updateVisibility() }
    }

    override fun onDetachedFromWindow() {
        // Remove the listener only from a still-live observer.
        viewTreeObserver.takeIf { it.isAlive }?.removeOnScrollChangedListener(scrollObserver)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateVisibility()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Reduced motion switches the renderer to its static card layout.
        renderer.draw(canvas, width, height, phase, !UiStyle.motionEnabled())
    }

    companion object {
        fun add(box: LinearLayout): PluginShowcaseView {
            val context = box.context
            return PluginShowcaseView(context).also {
                // -1 is MATCH_PARENT; the 208dp height matches the scene's logical height.
                box.addView(it, LinearLayout.LayoutParams(-1, AppUi.dp(context, 208)).apply {
                    topMargin = AppUi.dp(context, 12)
                    bottomMargin = AppUi.dp(context, 4)
                })
            }
        }
    }
}
