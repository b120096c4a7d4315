/*
 * Runs the app's main screen as one activity that switches among four in-app pages (home,
 * features, settings, lessons) by rebuilding all of its content in render. Each render deactivates
 * and drops the plugin showcase, records the outgoing page's scroll offset, builds a fresh screen
 * through AppUi, and fills it with the builder for the current page. It then restores that page's
 * saved offset once layout has run. The selected page, scroll offsets and expanded tip topics
 * survive recreation through the instance state bundle. While the activity is resumed, two
 * preference listeners re-render on plugin or update changes; onResume registers them and onPause
 * removes them.
 */
package st.clest.ime

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

class MainActivity : Activity() {
    private var body: LinearLayout? = null
    /**
     * page is the page the user selected, and renderedPage is the one whose views are on screen.
     * They differ only between a navigation action and the next render, which is how render
     * detects a page switch and knows which page's scroll offset to store.
     */
    private var page = "home"
    private var renderedPage: String? = null
    /**
     * Guards against starting onboarding again on every onResume, including the one that follows
     * returning from onboarding. It is not written to the bundle, so a recreated activity can
     * launch onboarding once more if setup is still unseen.
     */
    private var launchedSetup = false
    private var resumed = false
    /**
     * Non-null only while the features page is built; render and onPause both switch its
     * presentation off.
     */
    private var showcase: PluginShowcaseView? = null
    // Scroll offset per page, restored after each re-render
    private val positions = mutableMapOf("home" to 0, "features" to 0, "settings" to 0, "lessons" to 0)
    /**
     * Keyed by topic title, so two topics with the same title would share one expanded state.
     */
    private val expandedTips = mutableSetOf<String>()
    /**
     * Both listeners ignore every key except their own, and the resumed check stops a late
     * callback from rebuilding a paused screen.
     */
    private val pluginsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == "generation" && resumed) render() }
    private val updatesListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == "finished_at" && resumed) render() }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Saved state takes precedence over the launch extra, so recreation keeps the page the
        // user moved to. Any value other than the three named pages is built by the home branch of
        // render.
        page = saved?.getString("page") ?: intent.getStringExtra("tab") ?: "home"
        // Walks the fixed four keys; without saved state, or for a missing key, every offset
        // becomes 0.
        positions.keys.forEach { positions[it] = saved?.getInt("scroll_$it") ?: 0 }
        expandedTips += saved?.getStringArrayList("expanded_tips").orEmpty()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, back navigation arrives here; older releases go through
            // onBackPressed, and both paths end in back().
            onBackInvokedDispatcher.registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT) { back() }
        }
    }

    private fun rememberScroll() {
        // Before the first render there is no page on screen, so there is nothing to record; if
        // body's parent is not a ScrollView, 0 is stored.
        val current = renderedPage ?: return
        positions[current] = (body?.parent as? ScrollView)?.scrollY ?: 0
    }

    override fun onSaveInstanceState(out: Bundle) {
        // Offsets are otherwise captured only on re-render, so the visible page's current offset
        // is read here before positions is written out.
        rememberScroll()
        out.putString("page", page)
        out.putStringArrayList("expanded_tips", ArrayList(expandedTips))
        positions.forEach { out.putInt("scroll_${it.key}", it.value) }
        super.onSaveInstanceState(out)
    }

    override fun onResume() {
        super.onResume()
        // Set before render so that features() activates the showcase during this render.
        resumed = true
        getSharedPreferences("feature-plugins", MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(pluginsListener)
        getSharedPreferences("app_updates", MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(updatesListener)
        render()
        // If this check writes finished_at to the app_updates preferences, updatesListener
        // triggers a second render.
        AppUpdates.check(this)
        if (!launchedSetup && !LearningProgress.setupSeen(this)) {
            launchedSetup = true
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
    }

    override fun onPause() {
        resumed = false
        // Keeps the showcase from presenting while the screen is not visible; it is reactivated
        // only when the features page is rebuilt.
        showcase?.setPresentationActive(false)
        getSharedPreferences("feature-plugins", MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(pluginsListener)
        getSharedPreferences("app_updates", MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(updatesListener)
        super.onPause()
    }

    @Deprecated("Android callback")
    override fun onBackPressed() = back()

    /**
     * Any non-home page returns to home instead of closing the activity; render stores the offset
     * of the page being left.
     */
    private fun back() { if (page != "home") { page = "home"; render() } else finish() }
    private fun openSettings(target: String) = startActivity(Intent(this, SettingsActivity::class.java).putExtra("page", target))
    internal fun lesson(id: String) = startActivity(Intent(this, TutorialActivity::class.java).putExtra("lesson", id))
    private fun plugin(id: String) = startActivity(Intent(this, PluginActivity::class.java).putExtra("plugin", id))

    private fun render() {
        showcase?.setPresentationActive(false)
        showcase = null
        // Must run while renderedPage still names the outgoing page, otherwise its offset would be
        // stored under the new page.
        rememberScroll()
        val changed = renderedPage != page
        // The lessons page gets no navigation bar; it receives an up action to home instead,
        // passed as the third argument below.
        val navigation = if (page == "lessons") null else AppUi.navigation(this, page) {
            page = it
            render()
        }
        val title = when (page) {
            "lessons" -> "\u64cd\u4f5c\u7ec3\u4e60"
            "features" -> "\u529f\u80fd"
            "settings" -> "\u8bbe\u7f6e"
            else -> "cle.st"
        }
        body = AppUi.screen(
            this,
            title,
            if (page == "lessons") { { page = "home"; render() } } else null,
            navigation,
        )
        val root = body!!
        renderedPage = page
        when (page) {
            "lessons" -> courses(root)
            "features" -> features(root)
            "settings" -> settings(root)
            else -> home(root)
        }
        // Posting defers the scroll until after layout, when content height is known; an earlier
        // scrollTo would be limited by the still-empty view.
        root.post { (root.parent as? ScrollView)?.scrollTo(0, positions[page] ?: 0) }
        // Only a page switch animates; a listener- or resume-triggered rebuild of the same page
        // appears without the fade.
        if (changed && UiStyle.motionEnabled()) {
            root.alpha = 0f
            // Content starts transparent and 6 dp lower, then slides up and fades in over 180 ms.
            root.translationY = AppUi.dp(this, 6).toFloat()
            root.animate().alpha(1f).translationY(0f).setDuration(180L).setInterpolator(UiStyle.ease).start()
        }
    }

    private fun home(box: LinearLayout) {
        if (AppUpdates.available(this)) {
            val update = AppUpdates.cached(this)
            AppUi.row(
                box,
                "\u6709\u65b0\u7248\u672c\u53ef\u7528",
                update?.version.orEmpty(),
                "about",
            ) { startActivity(Intent(this, UpdateActivity::class.java)) }
        }
        // The badge, both labels, the button text and its action all switch together on
        // InputSetup.selected.
        AppUi.badge(box, if (InputSetup.selected(this)) "\u952e\u76d8\u5df2\u5c31\u7eea" else "\u8fd8\u5dee\u4e00\u6b65")
        AppUi.label(box, if (InputSetup.selected(this)) "\u5f00\u59cb\u8f93\u5165" else "\u51c6\u5907\u4f60\u7684\u952e\u76d8", 28f)
        AppUi.label(box, if (InputSetup.selected(this)) "\u5728\u8bd5\u6253\u533a\u5199\u70b9\u4ec0\u4e48\uff0c\u719f\u6089\u4f60\u7684\u65b0\u952e\u76d8\u3002" else "\u542f\u7528\u0020cle.st\uff0c\u518d\u8bd5\u8bd5\u6807\u70b9\u3001\u5220\u9664\u548c\u5149\u6807\u3002", 14f, true)
        AppUi.button(box, if (InputSetup.selected(this)) "\u81ea\u7531\u8bd5\u6253" else "\u5f00\u59cb\u4f7f\u7528", true) {
            if (InputSetup.selected(this)) lesson("free") else startActivity(Intent(this, OnboardingActivity::class.java))
        }
        AppUi.section(box, "\u4f7f\u7528\u4e0e\u5b66\u4e60")
        val group = AppUi.group(box)
        // Counts only lessons whose status is exactly "completed"; for example, 3 of 8 yields "3 /
        // 8", while 0 shows the descriptive text instead.
        val done = Lessons.basics.count { LearningProgress.status(this, it.id) == "completed" }
        // The subtitle checks finished before started. The restart extra is true only after
        // onboarding has finished.
        AppUi.row(group, "\u5165\u95e8\u5f15\u5bfc", when { OnboardingProgress.finished(this) -> "\u91cd\u8bd5\u4e09\u62db\uff0c\u6309\u9700\u5b89\u88c5\u63d2\u4ef6"; OnboardingProgress.started(this) -> OnboardingProgress.label(this); else -> "\u6807\u70b9\u3001\u5220\u9664\u3001\u5149\u6807\uff0c\u4eb2\u624b\u8bd5\u4e00\u904d" }, "typing") { startActivity(Intent(this, OnboardingActivity::class.java).putExtra("restart", OnboardingProgress.finished(this))) }
        AppUi.row(group, "\u64cd\u4f5c\u7ec3\u4e60", if (done > 0) "\u5df2\u5b8c\u6210 $done / ${Lessons.basics.size}" else "\u9009\u8bcd\u3001\u58f0\u8c03\u4e0e\u66f4\u591a\u7f16\u8f91\u6280\u5de7", "lessons") { page = "lessons"; render() }
        AppUi.row(group, "\u5b89\u88c5\u63d2\u4ef6", "\u6dfb\u52a0\u53cc\u62fc\u3001\u8868\u60c5\u3001\u5e38\u7528\u6587\u672c\u6216\u0020AI", "features") { page = "features"; render() }
    }

    private fun settings(box: LinearLayout) {
        AppUi.section(box, "\u8f93\u5165\u504f\u597d")
        AppUi.group(box).also { group ->
            AppUi.row(group, "\u5feb\u6377\u8f93\u5165", "\u4e0a\u6ed1\u8f93\u5165\u5e38\u7528\u7b26\u53f7\u4e0e\u8868\u60c5", "symbols") { openSettings("shortcuts") }
            AppUi.row(group, "\u8bcd\u5e93\u4e0e\u4e2a\u4eba\u6570\u636e", "\u81ea\u5b9a\u4e49\u8bcd\u8bed\u3001\u5907\u4efd\u4e0e\u8d44\u6e90", "data") { openSettings("data") }
        }
        AppUi.section(box, "\u5e94\u7528")
        AppUi.group(box).also { group ->
            AppUi.row(group, "\u7248\u672c\u66f4\u65b0", if (AppUpdates.available(this)) "\u6709\u65b0\u7248\u672c\u53ef\u7528" else "${AppUpdates.channel(this).label} \u00b7 \u6bcf\u65e5\u68c0\u67e5", "about") {
                startActivity(Intent(this, UpdateActivity::class.java))
            }
            AppUi.row(
                group,
                "\u52a0\u5165\u5fae\u4fe1\u4f53\u9a8c\u7fa4",
                "\u53cd\u9988\u95ee\u9898\uff0c\u4e00\u8d77\u6253\u78e8\u952e\u76d8",
                "about",
            ) {
                try {
                    // With no app able to handle the view intent, startActivity throws, and the
                    // catch shows a long toast instead of crashing.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/community")))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(
                        this,
                        "\u8bf7\u5728\u6d4f\u89c8\u5668\u8bbf\u95ee site.example/community",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            AppUi.row(group, "\u8f93\u5165\u6cd5\u72b6\u6001", if (InputSetup.selected(this)) "cle.st \u6b63\u5728\u4f7f\u7528" else "\u542f\u7528\u6216\u5207\u6362\u8f93\u5165\u6cd5", "typing") { startActivity(Intent(this, OnboardingActivity::class.java)) }
            AppUi.row(group, "\u5173\u4e8e\u0020cle.st", "\u7248\u672c\u3001\u6765\u6e90\u4e0e\u8bb8\u53ef", "about") { openSettings("about") }
        }
        box.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(AppUi.dp(this@MainActivity, 8), AppUi.dp(this@MainActivity, 14), 0, 0)
            addView(AppUi.icon(this@MainActivity, "lock", 15, AppUi.colors(this@MainActivity).muted), LinearLayout.LayoutParams(AppUi.dp(this@MainActivity, 18), AppUi.dp(this@MainActivity, 18)))
            // Zero width with weight 1 lets the text fill the space beside the fixed 18 dp icon;
            // -2 is WRAP_CONTENT.
            addView(AppUi.text(this@MainActivity, "\u4e2a\u4eba\u8bb0\u5f55\u52a0\u5bc6\u4fdd\u5b58\u5728\u8bbe\u5907\u4e0a", 11f, true), LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = AppUi.dp(this@MainActivity, 8) })
        })
    }

    private fun courses(box: LinearLayout) {
        // Same completion count as the home page, shown here as a bar plus a fraction.
        val done = Lessons.basics.count { LearningProgress.status(this, it.id) == "completed" }
        AppUi.space(box, 16)
        AppUi.card(box, 16, true).also { card ->
            card.addView(AppUi.text(this, "\u57fa\u7840\u64cd\u4f5c", 14f))
            // One progress mark per basic lesson
            card.addView(LinearLayout(this).apply { Lessons.basics.forEach { addView(View(this@MainActivity).apply { background = AppUi.surface(this@MainActivity, if (LearningProgress.status(this@MainActivity, it.id) == "completed") AppUi.colors(this@MainActivity).accent else AppUi.colors(this@MainActivity).surface, 3, false) }, LinearLayout.LayoutParams(0, AppUi.dp(this@MainActivity, 5), 1f).apply { marginEnd = AppUi.dp(this@MainActivity, 5); topMargin = AppUi.dp(this@MainActivity, 12); bottomMargin = AppUi.dp(this@MainActivity, 10) }) } })
            card.addView(AppUi.text(this, "\u5df2\u5b8c\u6210 $done / ${Lessons.basics.size}", 12f, true))
        }
        Lessons.topics.forEach { topic ->
            AppUi.section(box, topic.title)
            // Lists only basic lessons whose id is in the topic's course list, keeping
            // Lessons.basics order; a completed lesson's icon is replaced by "check".
            AppUi.group(box).also { group -> Lessons.basics.filter { it.id in topic.courses }.forEach { AppUi.row(group, it.title, lessonStatus(it.id), if (LearningProgress.status(this, it.id) == "completed") "check" else it.icon) { lesson(it.id) } } }
            // The toggle callback records expansion in expandedTips, so it survives re-renders
            // and, through the bundle, recreation.
            LessonTips.add(box, Lessons.tips(this).filter { it.parent in topic.courses }, topic.title in expandedTips, { if (it) expandedTips += topic.title else expandedTips -= topic.title }, ::lesson)
        }
        // The section header is added only when at least one plugin is installed.
        val installed = FeaturePlugins.catalog.filter { FeaturePlugins.installed(this, it.id) }
        if (installed.isNotEmpty()) AppUi.section(box, "\u529f\u80fd\u7ec3\u4e60")
        installed.forEach { item ->
            val lesson = Lessons.plugin(this, item.id)
            AppUi.row(box, lesson.title, lessonStatus(item.id), lesson.icon) {
                // An active plugin opens its practice lesson; an installed but inactive one opens
                // the plugin page instead.
                if (FeaturePlugins.active(this, item.id)) lesson(item.id) else plugin(item.id)
            }
        }
    }

    /**
     * Any status other than the three listed, including none, falls back to the lesson's brief, or
     * an empty string when the lesson is not found.
     */
    private fun lessonStatus(id: String): String = when (LearningProgress.status(this, id)) {
        "completed" -> "\u5df2\u5b8c\u6210 \u00b7 \u518d\u7ec3\u4e00\u6b21"
        "started" -> "\u7ee7\u7eed\u7ec3\u4e60"
        "skipped" -> "\u968f\u65f6\u5f00\u59cb"
        else -> Lessons.find(this, id)?.brief.orEmpty()
    }

    private fun features(box: LinearLayout) {
        AppUi.label(box, "\u8ba9\u952e\u76d8\u591a\u505a\u4e00\u70b9", 24f)
        AppUi.label(box, "\u53cc\u62fc\u3001\u8868\u60c5\u3001\u5e38\u7528\u6587\u672c\u4e0e\u0020AI\uff0c\u6309\u9700\u5b89\u88c5\u3002", 14f, true)
        showcase = PluginShowcaseView.add(box).also { it.setPresentationActive(resumed) }
        // Together the two filters split the catalog in its own order, and a section is omitted
        // when its list is empty.
        val installed = FeaturePlugins.catalog.filter { FeaturePlugins.installed(this, it.id) }
        val available = FeaturePlugins.catalog.filterNot { FeaturePlugins.installed(this, it.id) }
        if (installed.isNotEmpty()) {
            AppUi.section(box, "\u5df2\u5b89\u88c5\u63d2\u4ef6", "${installed.size} \u9879")
            featureList(box, installed)
        }
        if (available.isNotEmpty()) {
            AppUi.section(box, "\u53ef\u5b89\u88c5\u63d2\u4ef6")
            featureList(box, available)
        }
    }

    private fun featureList(box: LinearLayout, catalog: List<FeaturePlugins.Plugin>) {
        // The plugin id doubles as the row's icon name, and every row opens the plugin page
        // regardless of status.
        AppUi.group(box).also { group -> catalog.forEach { item -> AppUi.row(group, item.name, item.purpose, item.id, FeaturePlugins.status(this, item.id)) { plugin(item.id) } } }
    }
}
