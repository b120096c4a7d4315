/*
 * Builds the onboarding install page inside the given content box and footer: a title, subtitle,
 * count, progress bar, one row per resolvable plugin id, a retry button, a footer note and an
 * action button. Every visible value is recomputed from operation.frame() in update(), which runs
 * at construction, on each observe callback, after an action tap, and from main-thread timers
 * scheduled from frame.nextAt. Each Row remembers its last state so it only redraws, and animates,
 * on a change. stop() must be called when the page goes away, since it ends updates, drops the
 * pending timer, detaches the observer and cancels row animations.
 */
package st.clest.ime

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

/** A bottom-fixed installation page with item-level states and separate progress/result hierarchy. */
internal class OnboardingInstallationContent(
    private val activity: Activity,
    box: LinearLayout,
    footer: LinearLayout,
    private val operation: OnboardingInstallOperation,
    retry: () -> Unit,
    complete: () -> Unit,
) {
    private val p = AppUi.colors(activity)
    /**
     * Bound to the main looper so delayed redraws run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val title = AppUi.text(activity, "正在安装插件", 30f)
    private val subtitle = AppUi.text(activity, "装好一项，就能用一项。", 14f, true)
    private val count = AppUi.text(activity, "", 12f, true)
    private val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        // Coerced to at least 1; with no plugin ids update() hides the bar anyway.
        max = operation.pluginIds.size.coerceAtLeast(1)
        progressTintList = ColorStateList.valueOf(p.accent)
        progressBackgroundTintList = ColorStateList.valueOf(p.line)
    }
    /**
     * Insertion-ordered so rows follow operation.pluginIds; ids that FeaturePlugins.find cannot
     * resolve get no entry.
     */
    private val rows = linkedMapOf<String, Row>()
    private val retryButton: Button
    private val note = AppUi.text(activity, "内置功能，无需下载", 12f, true).apply {
        gravity = Gravity.CENTER
    }
    private val action: Button
    /**
     * One shared Runnable instance, so removeCallbacks cancels exactly the timer this class
     * posted.
     */
    private val update = Runnable { update() }
    private var stopped = false

    init {
        box.addView(title)
        box.addView(subtitle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        })
        box.addView(count, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(22)
            bottomMargin = dp(10)
        })
        box.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)))
        AppUi.space(box, 16)
        for (id in operation.pluginIds) {
            // Skipped ids still count toward total in update(), which uses pluginIds.size rather
            // than rows.size.
            val plugin = FeaturePlugins.find(id) ?: continue
            val row = Row(plugin)
            rows[id] = row
            box.addView(row.container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(6)
            })
        }
        // Hidden until update() sees a complete frame with at least one failure.
        retryButton = AppUi.button(box, "重试失败项目") { retry() }.apply {
            visibility = View.GONE
        }
        footer.addView(
            note,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            },
        )
        // The button stays disabled until the frame is complete; a tap refreshes first so
        // complete() runs only if the refreshed frame is still complete.
        action = AppUi.button(footer, "正在安装…", primary = true) {
            operation.refresh(activity)
            update()
            if (operation.frame().complete) complete()
        }
        // Refresh before the first update() so the initial draw uses current state rather than a
        // stale frame.
        operation.refresh(activity)
        operation.observe(this) { update() }
        update()
    }

    private fun dp(value: Int) = AppUi.dp(activity, value)

    /**
     * After this, update() returns early even if a callback or timer is still queued.
     */
    fun stop() {
        stopped = true
        handler.removeCallbacks(update)
        operation.detach(this)
        // Cancels check-mark pop animations so none run on a page that is gone.
        rows.values.forEach { it.mark.animate().cancel() }
    }

    private fun update() {
        if (stopped) return
        // Clears any pending timer so at most one is queued; the end of this method re-posts one
        // from frame.nextAt.
        handler.removeCallbacks(update)
        val frame = operation.frame()
        val total = operation.pluginIds.size
        val failed = frame.states.values.count { it == OnboardingInstallTimeline.State.FAILED }
        // Order matters: an incomplete frame wins, then the empty case, then failures. Example:
        // complete, total 3, failed 1 gives the partial-completion title.
        title.text = when {
            !frame.complete -> "正在安装插件"
            total == 0 -> "选择已完成"
            failed > 0 -> "部分插件未完成"
            else -> "安装完成"
        }
        // The check icon shows only on full success with at least one plugin.
        title.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            if (frame.complete && total > 0 && failed == 0) AppIcon(activity, "check", p.accent, 28) else null,
            null,
        )
        subtitle.text = when {
            !frame.complete -> "装好一项，就能用一项。"
            total == 0 -> "已保留当前配置，随时可以添加插件。"
            // Example: 2 successful and 1 failed yields "2 个已启用，1 个未完成。".
            failed > 0 -> "${frame.successful} 个已启用，$failed 个未完成。"
            else -> "$total 个插件，已全部启用。"
        }
        count.text = "已完成 ${frame.successful} / $total"
        count.contentDescription = "已完成 ${frame.successful} 个插件，共 $total 个"
        // With no plugin ids both the count and the bar are removed from layout.
        count.visibility = if (total == 0) View.GONE else View.VISIBLE
        progress.visibility = count.visibility
        // Only successes advance the bar; with 3 ids, 2 succeeded and 1 failed, it ends at 2 of 3.
        progress.progress = frame.successful
        // getValue throws if the frame has no state for a row's id, so frame.states must cover
        // every resolved id.
        rows.forEach { (id, row) -> row.update(frame.states.getValue(id)) }
        retryButton.visibility = if (frame.complete && failed > 0) View.VISIBLE else View.GONE
        note.text = if (frame.complete) "可在首页管理或停用插件" else "内置功能，无需下载"
        action.text = if (frame.complete) "开始使用" else "正在安装…"
        action.isEnabled = frame.complete
        // Looks up a view tagged "onboarding.pause" anywhere in the window; INVISIBLE keeps its
        // layout space once installation completes.
        activity.window.decorView.findViewWithTag<View>("onboarding.pause")?.visibility =
            if (frame.complete) View.INVISIBLE else View.VISIBLE
        // nextAt is on the uptime clock; the delay is clamped to at least 1 ms, so a time 500 ms
        // ahead waits 500 ms and a past time fires almost at once.
        frame.nextAt?.let { handler.postDelayed(update, (it - SystemClock.uptimeMillis()).coerceAtLeast(1)) }
    }

    /**
     * One plugin's row: icon, name, purpose and detail text, plus a right column holding either a
     * spinner or a status mark.
     */
    private inner class Row(private val plugin: FeaturePlugins.Plugin) {
        val container = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(12), dp(12), dp(12))
            minimumHeight = dp(66)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        val mark = AppUi.icon(activity, "check", 14, p.onAccent).apply {
            setPadding(dp(4), dp(4), dp(4), dp(4))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        private val detail = AppUi.text(activity, "保存配置并核对状态", 11f, true)
        private val status = AppUi.text(activity, "安装中", 11f).apply {
            setTextColor(p.accent)
        }
        private val spinner = ProgressBar(activity).apply {
            indeterminateTintList = ColorStateList.valueOf(p.accent)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        /**
         * Starts null so the first update() always draws, whatever the state.
         */
        private var previous: OnboardingInstallTimeline.State? = null

        init {
            container.addView(
                AppUi.icon(activity, plugin.id, 21, p.muted),
                LinearLayout.LayoutParams(dp(24), dp(24)).apply {
                    marginEnd = dp(12)
                },
            )
            container.addView(
                AppUi.column(activity).apply {
                    addView(AppUi.text(activity, plugin.name, 15f))
                    addView(AppUi.text(activity, plugin.purpose, 12f, true), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(5)
                    })
                    addView(detail, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(6)
                    })
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            container.addView(
                AppUi.column(activity).apply {
                    gravity = Gravity.CENTER
                    addView(mark, LinearLayout.LayoutParams(dp(24), dp(24)))
                    addView(spinner, LinearLayout.LayoutParams(dp(22), dp(22)))
                    addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(5)
                    })
                },
                LinearLayout.LayoutParams(dp(44), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(8)
                },
            )
        }

        fun update(state: OnboardingInstallTimeline.State) {
            // Returning on an unchanged state keeps repeated frames from rebuilding drawables or
            // restarting the pop animation.
            if (state == previous) return
            val installing = state == OnboardingInstallTimeline.State.INSTALLING
            val success = state == OnboardingInstallTimeline.State.SUCCEEDED
            val failure = state == OnboardingInstallTimeline.State.FAILED
            container.background = AppUi.surface(activity, if (installing) p.highlight else p.surface, 14)
            spinner.visibility = if (installing) View.VISIBLE else View.GONE
            // Outside installing the mark is shown; with no drawable and an outlined surface it
            // reads as an empty pending circle.
            mark.visibility = if (installing) View.GONE else View.VISIBLE
            mark.setImageDrawable(
                when {
                    success -> AppIcon(activity, "check", p.onAccent, 14)
                    failure -> AppIcon(activity, "close", p.danger, 14)
                    else -> null
                },
            )
            // Only success gets a filled accent background; all other states get a stroked plain
            // surface.
            mark.background = AppUi.surface(activity, if (success) p.accent else p.surface, 12, stroke = !success)
            status.text = if (failure) "未完成" else "安装中"
            status.setTextColor(if (failure) p.danger else p.accent)
            // Detail and status text appear only while installing or after failure, and are hidden
            // for pending and succeeded rows.
            status.visibility = if (installing || failure) View.VISIBLE else View.GONE
            detail.visibility = status.visibility
            detail.text = if (failure) "未能确认启用，可重试" else "保存配置并核对状态"
            container.contentDescription = plugin.name + "，" + plugin.purpose + "，" + when {
                installing -> "安装中"
                success -> "已安装并启用"
                failure -> "未完成"
                else -> "等待安装"
            }
            // Pop the check mark in when an item has just finished installing.
            if (success && previous == OnboardingInstallTimeline.State.INSTALLING && UiStyle.motionEnabled()) {
                // Starting from a faded, shrunken mark makes the 160 ms animation to full size
                // visible.
                mark.alpha = 0.4f
                mark.scaleX = 0.8f
                mark.scaleY = 0.8f
                mark.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160L).start()
            }
            // Stored last, because the animation check above must compare against the old state.
            previous = state
        }
    }
}
