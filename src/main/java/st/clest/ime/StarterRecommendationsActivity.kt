/*
 * Shows the recommendations screen, whose subtitle and AI-prompt row depend on whether the "ai"
 * feature plugin is ready. Each resume, and each change of the "generation" key in the
 * feature-plugins preferences while resumed, calls refresh. Refresh rebuilds the whole screen
 * through render only on the first call or when that readiness has changed. The scroll offset
 * survives these rebuilds and saved instance state: rememberScroll copies the ScrollView's scrollY
 * into scrollPosition, and render installs a pre-draw listener that scrolls the new view back to
 * it once laid out.
 */
package st.clest.ime

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView

class StarterRecommendationsActivity : Activity() {
    /**
     * Content box of the latest render; null until the first render, so the first refresh always
     * builds the screen.
     */
    private var body: LinearLayout? = null
    private var scrollPosition = 0
    /**
     * True from render until the pre-draw restore runs; while set, rememberScroll keeps
     * scrollPosition, because the fresh ScrollView still reports 0.
     */
    private var pendingScroll = false
    /**
     * Lets the preference listener ignore changes that arrive while paused.
     */
    private var resumed = false
    /**
     * Plugin readiness as of the last render, compared in refresh to decide whether to rebuild.
     */
    private var aiAvailable = false
    private val pluginListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "generation" && resumed) refresh()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scrollPosition = savedInstanceState?.getInt("scroll") ?: 0
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Registered here and unregistered in onPause, so the listener only runs between those two
        // calls.
        getSharedPreferences("feature-plugins", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(pluginListener)
        refresh()
    }

    override fun onPause() {
        // Captured before resumed is cleared, so returning to this screen scrolls back to where
        // the user left.
        rememberScroll()
        resumed = false
        getSharedPreferences("feature-plugins", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(pluginListener)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        rememberScroll()
        outState.putInt("scroll", scrollPosition)
        super.onSaveInstanceState(outState)
    }

    private fun rememberScroll() {
        // Records nothing when body is null or its parent is not a ScrollView.
        if (!pendingScroll) (body?.parent as? ScrollView)?.let { scrollPosition = it.scrollY }
    }

    private fun refresh() {
        val current = FeaturePlugins.ready(this, "ai")
        // Example: on the first resume body is null, so the screen renders; on a later resume with
        // unchanged readiness, nothing is rebuilt and the scroll stays where it is.
        if (body != null && current == aiAvailable) return
        // Saves the old view's offset before render replaces body.
        rememberScroll()
        aiAvailable = current
        render()
    }

    private fun render() {
        // The celebratory heading appears only when the launching intent asked for it and
        // onboarding is actually finished; otherwise a normal header whose back action finishes
        // this activity.
        val celebrating = intent.getBooleanExtra("from_onboarding", false) &&
            OnboardingProgress.finished(this)
        val heading = if (celebrating) {
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(24), dp(12), dp(24), dp(10))
                minimumHeight = dp(60)
                addView(AppUi.text(this@StarterRecommendationsActivity, "cle.st", 20f),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(AppUi.icon(this@StarterRecommendationsActivity, "check", 18),
                    LinearLayout.LayoutParams(dp(20), dp(20)))
                addView(AppUi.text(this@StarterRecommendationsActivity, "入门已完成", 12f, true),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { marginStart = dp(6) })
            }
        } else AppUi.header(this, "新手推荐", ::finish)
        val foot = AppUi.footer(this).apply {
            elevation = 0f
            OnboardingUi.textAction(this, "回到首页") {
                // Clears any activities above MainActivity and reuses the existing instance on the
                // home tab, then closes this screen.
                startActivity(Intent(this@StarterRecommendationsActivity, MainActivity::class.java)
                    .putExtra("tab", "home")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                finish()
            }
        }
        val box = AppUi.screen(this, "新手推荐", footer = foot, heading = heading)
        box.setPadding(dp(24), dp(8), dp(24), dp(8))
        // Set before the pre-draw listener is added, so listeners from earlier renders see body !=
        // their box and stand down.
        body = box
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
        OnboardingUi.heading(
            box,
            "把键盘调成\n你喜欢的样子",
            if (aiAvailable) "从按键到 AI 指令，都按你的习惯来。"
            else "把常用的操作，放到顺手的位置。",
        )
        AppUi.space(box, 16)
        val custom = AppUi.card(box, 16, true)
        custom.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(AppUi.icon(this@StarterRecommendationsActivity, "settings", 28), LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(14) })
            addView(AppUi.text(this@StarterRecommendationsActivity, "定制按键", 22f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        custom.addView(AppUi.text(this, "把常用符号、文字和操作\n放到顺手的按键上。", 14f, true),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(8) })
        AppUi.button(custom, "开始定制", true) {
            startActivity(Intent(this, ShortcutsActivity::class.java))
        }
        if (aiAvailable) {
            AppUi.row(AppUi.group(box), "定制 AI 指令", "挑选喜欢的表达方式，或写自己的要求。", "ai") {
                // Readiness is checked again at tap time; if the plugin is no longer ready,
                // refresh rebuilds the screen without this row.
                if (FeaturePlugins.ready(this, "ai")) {
                    startActivity(Intent(this, SettingsActivity::class.java)
                        .putExtra("page", "prompts"))
                } else {
                    refresh()
                }
            }
        }
        box.addView(AppUi.text(this, "也可以", 13f, true).apply {
            isAccessibilityHeading = true
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6)
            bottomMargin = dp(10)
        })
        AppUi.group(box).also { group ->
            AppUi.row(group, "看看功能视频", "43 秒，看看更多实际用法", "play") {
                startActivity(Intent(this, FeatureVideoActivity::class.java))
            }
            AppUi.row(group, "自由试打", "随便写点什么，试试你的键盘", "edit") {
                startActivity(Intent(this, TutorialActivity::class.java).putExtra("lesson", "free"))
            }
            AppUi.row(group, "加入公开构建群", "了解最新进度，交流用法、反馈问题", "community") {
                startActivity(Intent(this, CommunityActivity::class.java))
            }
        }
        val observer = box.viewTreeObserver
        pendingScroll = true
        // Restore the saved scroll position once the freshly built screen has been laid out.
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Returning false cancels this frame, so drawing waits until the new box is laid
                // out and scrollTo has real content heights to work with.
                if (body == box && box.isLayoutRequested) return false
                (if (observer.isAlive) observer else box.viewTreeObserver).removeOnPreDrawListener(this)
                // A stale listener from a replaced render only removes itself; scrolling and
                // clearing pendingScroll are left to the newest render.
                if (body == box) {
                    (box.parent as ScrollView).scrollTo(0, scrollPosition)
                    pendingScroll = false
                }
                return true
            }
        })
    }

    private fun dp(value: Int): Int = AppUi.dp(this, value)
}
