/*
 * Shows the keyboard's input statistics as one activity that switches between an overview, a
 * detail analysis, an achievements page, a per-day page and a data-management page, rebuilding the
 * whole view tree in render() each time. Navigation state and per-view scroll offsets live in
 * fields. They are written to the saved-instance bundle and read back in onCreate. Data comes from
 * InputStatistics.Repository: render draws the state it currently holds, and the refresh, retry,
 * clear and export callbacks call render again. For export, the JSON is held in memory while the
 * system document picker is open, then written from onActivityResult on a background task.
 */
package st.clest.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import st.clest.ime.UiStyle.onClick
import java.text.NumberFormat
import java.time.LocalDate

/**
 * Every state change sets a field and then calls render(), which throws away the old screen and
 * builds a new one.
 */
class StatisticsActivity : Activity() {
    /**
     * Current screen. "overview", "details" and "achievements" are tab pages; "data" and "day" are
     * sub-pages reached from them.
     */
    private var page = "overview"
    /**
     * The tab page that back() returns to from "data" or "day". open() only overwrites it when
     * leaving a tab page, so moving between the two sub-pages keeps the original tab.
     */
    private var returnPage = "overview"
    /**
     * Time range for the details page, read by selected(). "all" or any value not listed there
     * means no date filter.
     */
    private var period = "week"
    private var dimension = "source"
    /**
     * Date string in LocalDate.toString() form. It is used as the day page title, as a key into
     * state.days, and is parsed back with LocalDate.parse, so it must keep that form.
     */
    private var selectedDay = LocalDate.now().toString()
    private lateinit var repository: InputStatistics.Repository
    /**
     * ScrollView of the screen built by the latest render(); rememberPosition reads its offset.
     */
    internal var scroll: ScrollView? = null
    /**
     * Names the view last rendered as "page/period/dimension/day". Its scroll offset is stored
     * under this key.
     */
    private var renderedKey = ""
    /**
     * True between building a new screen and its first layout pass. During that gap scrollY is
     * still 0 and must not overwrite the saved offset.
     */
    private var restoringPosition = false
    /**
     * Stops a second tap from starting another export while one is still pending.
     */
    private var busy = false
    /**
     * Scroll offsets per renderedKey, kept across recreation through the "positions" bundle.
     */
    private val positions = mutableMapOf<String, Int>()
    /**
     * JSON from export(), held until the document picker returns. It is not saved in the bundle,
     * so it is null after the activity is recreated.
     */
    private var exportData: String? = null
    private val numbers = NumberFormat.getIntegerInstance()
    /**
     * Fetched again from AppUi on every access rather than cached.
     */
    private val colors: UiStyle.Palette get() = AppUi.colors(this)
    /**
     * Character milestones in ascending order. goalNames gives the title for the same index, so
     * both lists must keep the same length and order.
     */
    private val goals = listOf(100L, 1_000L, 10_000L, 100_000L, 1_000_000L)
    private val goalNames = listOf("初见", "落笔", "成章", "成集", "百万表达")

    private fun n(value: Long) = numbers.format(value)
    /**
     * Only these four exact milestone values get a short label; any other value falls back to the
     * grouped number from n.
     */
    private fun compact(value: Long) = when (value) { 1_000L -> "1 千"; 10_000L -> "1 万"; 100_000L -> "10 万"; 1_000_000L -> "100 万"; else -> n(value) }
    private fun text(box: LinearLayout, value: String, size: Float = 14f, muted: Boolean = false, top: Int = 0) =
        StatisticsUi.text(box, value, size, if (muted) colors.muted else colors.ink, top)

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Each field keeps its default when there is no bundle or the key is missing. For example,
        // a first launch opens "overview" with the "week" period.
        page = saved?.getString("page") ?: page
        period = saved?.getString("period") ?: period
        dimension = saved?.getString("dimension") ?: dimension
        returnPage = saved?.getString("return") ?: returnPage
        selectedDay = saved?.getString("day") ?: selectedDay
        // Rebuilds the offset map from the nested bundle written in onSaveInstanceState.
        saved?.getBundle("positions")?.let { bundle -> bundle.keySet().forEach { positions[it] = bundle.getInt(it) } }
        repository = InputStatistics.get(this)
        // From API 33 the back gesture goes through the dispatcher; older versions reach back()
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { back() }
    }

    override fun onResume() {
        super.onResume()
        // Draws at once from whatever the repository already holds, then draws again when refresh
        // completes. The lifecycle check skips a callback that arrives after the activity is
        // closing.
        render()
        repository.refresh { if (!isFinishing && !isDestroyed) render() }
    }

    private fun rememberPosition() {
        // Skipped while a restore is pending; otherwise the new, unscrolled view would store 0
        // over the remembered offset.
        if (!restoringPosition) scroll?.let { positions[renderedKey] = it.scrollY }
    }
    override fun onSaveInstanceState(out: Bundle) {
        // Captures the current offset first so the bundle holds the latest position of the visible
        // view.
        rememberPosition()
        out.putString("page", page)
        out.putString("period", period)
        out.putString("dimension", dimension)
        out.putString("return", returnPage)
        out.putString("day", selectedDay)
        out.putBundle("positions", Bundle().also { bundle -> positions.forEach { bundle.putInt(it.key, it.value) } })
        super.onSaveInstanceState(out)
    }
    @Deprecated("Android callback")
    override fun onBackPressed() = back()
    internal fun back() {
        // Overview is the root and closes the activity. "data" and "day" go back to the tab they
        // came from, and the other tabs go to overview.
        if (page == "overview") finish() else
            open(if (page in listOf("data", "day")) returnPage else "overview")
    }

    private fun open(value: String) {
        // Example: opening "day" from "details" sets returnPage to "details". Opening "data" from
        // that day page leaves it as "details", so back from either sub-page returns there.
        if (value in listOf("data", "day") && page !in listOf("data", "day")) returnPage = page
        page = value
        render()
    }

    private fun dialog(title: String, message: String) = AlertDialog.Builder(this)
        .setTitle(title).setMessage(message).setPositiveButton("知道了", null).show()

    private fun render() {
        // Repository callbacks can arrive after finish(); this return avoids building views for a
        // closing activity.
        if (isFinishing || isDestroyed) return
        // Saves the old screen's offset under the old renderedKey before that key is replaced
        // below.
        rememberPosition()
        var navigation: LinearLayout? = null
        // Sub-pages get no tab row and no shortcut to the data page.
        val showTabs = page !in listOf("data", "day")
        if (showTabs) navigation = AppUi.column(this, 20).also { it.addView(StatisticsUi.tabs(
            this, listOf("overview" to "概览", "details" to "分析", "achievements" to "成就"), page
        ) { open(it) }) }
        // On the day page the title is the selected date. The shortcut to the data page is passed
        // only for tab pages.
        val screen = StatisticsUi.screen(this, when (page) {
            "data" -> "统计与数据"; "day" -> selectedDay; else -> "输入统计"
        }, navigation, ::back, if (showTabs) ({ open("data") }) else null).also { scroll = it.scroll }
        // Set after the screen is built, so the offset lookup and later rememberPosition calls use
        // the new view's key.
        renderedKey = "$page/$period/$dimension/$selectedDay"
        // A view never shown before starts at the top.
        val restoredY = positions[renderedKey] ?: 0
        restoringPosition = true
        // Restore the saved scroll offset once the new content has been laid out.
        screen.scroll.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removes itself so the offset is applied once, not on every later relayout.
                screen.scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
                screen.scroll.scrollTo(0, restoredY)
                restoringPosition = false
            }
        })
        val box = screen.body
        // Without the statistics plugin only an install button is shown. The activity finishes
        // after launching the plugin screen, so returning does not show this placeholder again.
        if (!FeaturePlugins.installed(this, "statistics")) {
            text(box, "输入统计尚未安装", 24f); AppUi.button(box, "安装输入统计", true) {
                startActivity(Intent(this, PluginActivity::class.java).putExtra("plugin", "statistics")); finish()
            }; return
        }
        val state = repository.current
        // If there is an error but data exists, a notice is shown above the normal page. If there
        // is an error and no data, rendering stops after the retry button, which re-renders when
        // done.
        repository.error?.let {
            text(box, it); AppUi.button(box, "重试") { repository.retry { render() } }
            if (state == null) return
            text(box, "已有数据 · 记录暂不可用", 12f, true)
        }
        if (state == null) { text(box, "正在读取统计…", muted = true); return }
        when (page) {
            "details" -> details(box, state); "achievements" -> achievements(box, state)
            "day" -> day(box, state); "data" -> data(box); else -> overview(box, state)
        }
    }

    private fun overview(box: LinearLayout, state: InputStatistics.State) {
        val key = LocalDate.now().toString()
        // An empty Day stands in when nothing is stored for today, so its peak fields read as
        // unset.
        val today = state.days[key] ?: InputStatistics.Day()
        // The title of the recording prompt depends on whether any coverage exists. This separates
        // a first start from a pause.
        if (!FeaturePlugins.recording(this, "statistics"))
            StatisticsUi.heading(box, if (state.coverage.isEmpty()) "开始留下输入足迹" else "记录已暂停",
                "开启", ::consent)
        val hero = StatisticsUi.card(box, StatisticsUi.hero, 22)
        StatisticsUi.text(hero, "今日输入", 14f, StatisticsUi.heroMuted)
        val todayCount = knownCount(state, LocalDate.now())
        // knownCount returns null for an unrecorded day, which is shown as "—" instead of 0.
        StatisticsUi.text(hero, todayCount?.let(::n) ?: "—", 52f, StatisticsUi.heroInk, 6)
        StatisticsUi.text(hero, "手动字符 · ${state.coverageLabel(key)}", 12f, StatisticsUi.heroMuted, 4)
        AppUi.space(hero, 24)
        StatisticsUi.pair(hero) { cell, index ->
            StatisticsUi.text(cell, if (index == 0) "最快一分钟" else "累计输入", 12f, StatisticsUi.heroMuted)
            // A peakAt of 0 means no peak has been recorded, so the fastest minute shows "—".
            StatisticsUi.text(
                cell, if (index == 0) (if (today.peakAt == 0L) "—" else n(today.peak)) else n(state.total("source.manual")),
                24f, StatisticsUi.heroInk, 6
            )
            // The 48dp minimum height and focusability let each cell work as an accessible button.
            cell.minimumHeight = AppUi.dp(this, 48); cell.isFocusable = true
            cell.contentDescription = if (index == 0) "最快一分钟，查看统计口径" else "累计输入，查看成就"
            cell.onClick { if (index == 0) speedHelp() else open("achievements") }
        }
        // Seven dates, oldest first and ending today, matching the chart's left-to-right order.
        val days7 = (6 downTo 0).map { LocalDate.now().minusDays(it.toLong()) }
        // The heading total counts unrecorded days as 0, while the chart gets null for them
        // through knownCount.
        StatisticsUi.card(box).let { card ->
            val total =
                days7.sumOf { state.days[it.toString()]?.count("source.manual") ?: 0L }
            StatisticsUi.heading(card, "近 7 天", "${n(total)} 字符") { chooseDay(state, days7) }
            StatisticsUi.chart(card, days7.map { it.dayOfMonth.toString() to knownCount(state, it) }) {
                chooseDay(state, days7)
            }
        }
        val total = state.total("source.manual")
        // Picks the first goal strictly above the total, or the last goal once every goal is
        // passed. A total of 2,500 gives a target of 10,000 and progress 0.25. A total of exactly
        // 1,000 also targets 10,000.
        val target = goals.firstOrNull { it > total } ?: goals.last()
        StatisticsUi.card(box).let { card ->
            StatisticsUi.heading(
                card, if (total < goals.last()) "下一站 · ${compact(target)} 字符" else "百万表达 · 已达成", "成就"
            ) { open("achievements") }
            // Once the total passes the last goal, the ratio goes above 1. The text below switches
            // as soon as the total is no longer under the target.
            StatisticsUi.progress(card, total.toFloat() / target)
            text(card, if (total < target) "还差 ${n(target - total)} 字符" else "继续积累你的表达", 12f, true, 8)
        }
        // Thirty-five dates, oldest first, ending today, for the calendar heatmap.
        val days35 = (34 downTo 0).map { LocalDate.now().minusDays(it.toLong()) }
        StatisticsUi.card(box).let { card ->
            StatisticsUi.heading(card, "输入日历", "近 35 天") { chooseDay(state, days35) }
            StatisticsUi.heatmap(card, state, days35) { chooseDay(state, days35) }
        }
    }

    private fun knownCount(state: InputStatistics.State, day: LocalDate): Long? {
        val key = day.toString()
        // Returns null only when the coverage label marks the day as not recorded and no day is
        // stored. Otherwise it returns the stored manual count, or 0 if the day has no entry.
        return if (state.coverageLabel(key) == "未统计" && state.days[day.toString()] == null) null
        else state.days[day.toString()]?.count("source.manual") ?: 0
    }

    private fun chooseDay(state: InputStatistics.State, days: List<LocalDate>) {
        // Lists the newest date first. A tapped index maps back through the same reversed list.
        val ordered = days.reversed()
        val items = ordered.map { day ->
            val count = knownCount(state, day)
            "$day   ${count?.let { "${n(it)} 字符" } ?: "—"} · ${state.coverageLabel(day.toString())}"
        }
        AlertDialog.Builder(this).setTitle("按日期查看")
            .setItems(items.toTypedArray()) { _, index ->
                selectedDay = ordered[index].toString(); open("day")
            }
            .setNegativeButton("关闭", null).show()
    }
    private fun selected(state: InputStatistics.State): Map<String, InputStatistics.Day> {
        val today = LocalDate.now()
        // Start dates are inclusive. "week" covers today and the six days before it; "month" and
        // "year" begin on the first day of the current month or year.
        val start = when (period) {
            "today" -> today; "week" -> today.minusDays(6); "month" -> today.withDayOfMonth(1)
            "year" -> today.withDayOfYear(1); else -> null
        }
        // For bounded periods the range ends today, so keys dated later are left out. With a null
        // start every key is kept. Keys must be ISO dates for LocalDate.parse.
        return state.days.filterKeys {
            val date = LocalDate.parse(it); start == null || date in start..today
        }
    }

    private fun breakdown(box: LinearLayout, values: List<Pair<String, Long>>) {
        // Bars are scaled to the largest value. The floor of 1 keeps an all-zero list from
        // dividing by zero.
        val max = values.maxOfOrNull { it.second }?.coerceAtLeast(1L) ?: 1L
        values.forEachIndexed { index, (label, value) ->
            StatisticsUi.line(box, label, n(value))
            StatisticsUi.progress(
                box, value.toFloat() / max, StatisticsUi.blend(
                    colors.surface, colors.accent, (1f - index * .08f).coerceAtLeast(.4f)
                ), 0
            )
            if (index != values.lastIndex) AppUi.space(box, 8)
        }
    }

    private fun details(box: LinearLayout, state: InputStatistics.State) {
        box.addView(StatisticsUi.tabs(
            this, listOf("today" to "今天", "week" to "7 天", "month" to "本月", "year" to "今年", "all" to "累计")
        , period, true) { period = it; render() })
        val values = selected(state)
        // Sums one counter key over every day kept by selected().
        fun total(key: String) = values.values.sumOf { it.count(key) }
        AppUi.column(this).apply {
            setPadding(0, AppUi.dp(context, 12), 0, AppUi.dp(context, 12))
            StatisticsUi.heading(this, "手动输入", "口径说明") { generalHelp() }
            // Counts days in the range whose manual count is above zero, not days that were
            // recorded.
            text(this, n(total("source.manual")), 36f); text(this, "字符 · ${values.count { it.value.count("source.manual") > 0 }} 天有输入", 12f, true, 6)
            box.addView(this)
        }
        box.addView(StatisticsUi.tabs(
            this, listOf("source" to "来源", "character" to "字符", "mode" to "模式", "hour" to "时段", "action" to "操作")
        , dimension, true, true) { dimension = it; render() })
        AppUi.space(box, 14)
        StatisticsUi.card(box).also { card ->
            when (dimension) {
                "source" -> {
                    StatisticsUi.heading(card, "输入来源", "字符") { sourceHelp() }
                    // One row per entry of InputStatistics.sources, read from "source." counters.
                    // The function counts below use "writes." counters and leave out the manual
                    // source.
                    breakdown(card, InputStatistics.sources.map { (key, label) -> label to total("source.$key") })
                    StatisticsUi.heading(card, "功能使用次数", "查看") {
                        dialog("成功写入次数", InputStatistics.sources.filterKeys { it != "manual" }
                            .map { (key, label) -> "$label  ${n(total("writes.$key"))} 次" }.joinToString("\n"))
                    }
                }
                "hour" -> {
                    StatisticsUi.heading(card, "一天的节奏", "字符") {
                        dialog("一天的节奏", "手动字符按发生时的本地时间汇总，每根柱表示 3 小时。未开启记录的时间没有数据；不能由空白推断没有输入。")
                    }
                    StatisticsUi.chart(
                        card, (0..23 step 3).map {
                            // Eight bars labelled 0, 3 … 21, each summing three hourly counters.
                            // For example, the "6" bar adds hour.6, hour.7 and hour.8.
                            it.toString() to (it until it + 3).sumOf { hour -> total("hour.$hour") }
                        })
                    // Built only when the heading is tapped, from the same filtered days as the
                    // chart.
                    fun hourCounts() = (0..23).map { hour ->
                        val day = values.values.sumOf { d -> d.count("hour.$hour") }
                        "%02d:00–%02d:00    %s".format(hour, hour + 1, n(day))
                    }
                    StatisticsUi.heading(card, "逐小时查看", "24 小时") {
                        AlertDialog.Builder(this).setTitle("逐小时 · 手动字符")
                            .setItems(hourCounts().toTypedArray(), null)
                            .setPositiveButton("关闭", null).show()
                    }
                }
                "mode" -> {
                    StatisticsUi.heading(card, "输入模式", "字符 / 按键") {
                        dialog("输入模式", "模式表示当时的键盘配置；混输不推断每个字来自哪种编码。按键包含未完成输入和修改，不能直接换算为每百字按键成本。")
                    }
                    for ((key, label) in InputStatistics.modes)
                        // Shows characters and key presses for each mode side by side, not as a
                        // ratio.
                        StatisticsUi.line(card, label, "${n(total("mode.$key"))} / ${n(total("keys.$key"))}")
                }
                "character" -> {
                    StatisticsUi.heading(card, "手动输入构成", "字符") {
                        dialog("字符口径", "完整表情按一个字符计数。空白与换行单列，不计入手动输入总量。只统计成功且能够核对的上屏内容。")
                    }
                    breakdown(card, InputStatistics.categories.map { (key, label) ->
                        label to total("manual.$key")
                    })
                }
                else -> {
                    StatisticsUi.heading(card, "操作记录", "次") {
                        dialog("操作口径", "首候选选择比例只包含当时排序可核对的选择。快速输入时无法核对的选择不进入分母；首候选选择不等于正确率。\n\n按键包含未完成输入和修改，暂不换算每百字按键成本。删除不等于打错；正文删除字符与操作次数分开记录。")
                    }
                    fun stat(label: String, key: String) = StatisticsUi.line(
                        card, label, n(total("action.$key")))
                    val known = total("action.selection_known")
                    // Share of checkable selections that picked the first candidate. 45 first
                    // picks out of 60 known gives "75.0%". With no known selections it shows "—"
                    // rather than dividing by zero.
                    StatisticsUi.line(card, "首候选选择比例",
                        if (known == 0L) "—" else "%.1f%%".format(total("action.first") * 100.0 / known))
                    for ((key, label) in InputStatistics.actions) stat(label, key)
                    StatisticsUi.line(card, "正文删除字符", n(total("removed")))
                }
            }
        }
    }

    private fun speedHelp() = dialog("最快一分钟", "完整连续 60 秒内的手动上屏量，包含正常停顿，不计入联想、常用文本、粘贴与 AI。\n\n整句集中确认会影响成绩；这不是标准测速。切换输入框、收起键盘或暂停后重新计时。尚无完整窗口时显示「—」。")

    private fun generalHelp() = dialog(
        "如何理解这些数字", "手动输入不包含联想、常用文本、粘贴和 AI。普通删除不倒扣累计输入量；撤销与重做不重复增加。\n\n密码、隐私输入及教程不记录；无法核对的写入也不记录。未统计显示「—」，部分记录与完整日不能直接比较。统计从开启时开始，过去的输入不会补记。"
    )
    private fun sourceHelp() = dialog("输入来源", "五类来源分开计数。手动输入用于个人纪录与字符里程碑，其他来源不计入手动输入。每类字符均来自成功且能够核对的写入。\n\n「功能使用次数」查看各来源成功写入的次数。")

    private fun milestone(state: InputStatistics.State, index: Int) {
        val target = goals[index]
        var total = 0L
        // Walks days in key order, which is chronological for ISO dates, adding manual counts
        // until the running sum reaches the target. The side effect inside firstOrNull stops at
        // that day. Example: days of 40 and then 70 reach 100 on the second day, with a sum of
        // 110.
        val day = state.days.toSortedMap().entries.firstOrNull { total += it.value.count("source.manual"); total >= target }?.key
        // For an unreached milestone, shows the remaining amount, floored at 0.
        dialog(
            goalNames[index], "累计手动输入 ${n(target)} 字符\n\n${day?.let { "$it 达成" } ?: "还差 ${n((target - state.total("source.manual")).coerceAtLeast(0))} 字符"}"
        )
    }

    private fun achievements(box: LinearLayout, state: InputStatistics.State) {
        val total = state.total("source.manual")
        // Same choice as the overview target: the first goal above the total, else the last goal.
        // A total of 150 gives index 1 (1,000) and a ring filled to 0.15.
        val current = goals.indexOfFirst { it > total }.let { if (it < 0) goals.lastIndex else it }
        StatisticsUi.card(box, colors.highlight, 22).also { card ->
            StatisticsUi.heading(
                card, if (total >= goals.last()) "百万表达" else "下一枚里程碑",
                if (total >= goals.last()) "已达成" else goalNames[current]
            ) { milestone(state, current) }
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(
                StatisticsUi.ring(this, total.toFloat() / goals[current]),
                LinearLayout.LayoutParams(AppUi.dp(this, 88), AppUi.dp(this, 88))
            )
            row.addView(AppUi.column(this).apply {
                text(this, compact(goals[current]), 28f); text(this, "累计手动字符", 12f, true, 4)
                text(this, if (total < goals[current]) "还差 ${n(goals[current] - total)}" else "已达成", 12f, true, 8)
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = AppUi.dp(this@StatisticsActivity, 20) })
            card.addView(row)
        }
        StatisticsUi.card(box).also { wall ->
            StatisticsUi.heading(wall, "字符里程碑", "${goals.count { total >= it }} / ${goals.size}")
            val shelf = LinearLayout(this)
            // Each milestone tile takes an equal share of the row width through weight 1.
            goals.forEachIndexed { index, goal ->
                val reached = total >= goal
                shelf.addView(AppUi.column(this).apply {
                    gravity = Gravity.CENTER; minimumHeight = AppUi.dp(context, 78)
                    background = UiStyle.ripple(context, 0, 12)
                    addView(
                        AppUi.icon(
                            context, if (reached) "features" else "lock", 24, if (reached) colors.accent else colors.muted
                        ), LinearLayout.LayoutParams(AppUi.dp(context, 32), AppUi.dp(context, 32))
                    )
                    StatisticsUi.text(
                        this, compact(goal), 11f, if (reached) colors.ink else colors.muted, 8
                    ).gravity = Gravity.CENTER
                    contentDescription = "${goalNames[index]}，${n(goal)} 字符，${if (reached) "已达成" else "未达成"}"
                    isFocusable = true; onClick { milestone(state, index) }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
            wall.addView(shelf)
        }
        StatisticsUi.pair(box) { cell, index ->
            StatisticsUi.card(cell, padding = 16).also { card ->
                val record = if (index == 0) state.days.maxByOrNull {
                    it.value.count("source.manual")
                }?.takeIf { it.value.count("source.manual") > 0 } else state.days.maxByOrNull {
                    it.value.peak
                }?.takeIf { it.value.peakAt > 0 }
                text(card, if (index == 0) "单日最多" else "最快一分钟", 12f, true)
                text(
                    card, record?.let { n(if (index == 0) it.value.count("source.manual") else it.value.peak) } ?: "—", 28f, false, 12
                )
                // Shows the ISO key with slashes in place of dashes.
                text(card, record?.key?.replace('-', '/') ?: "等待纪录", 12f, true, 8)
                card.minimumHeight = AppUi.dp(this, 126); card.isFocusable = true
                card.contentDescription = if (index == 0) "单日最多，查看当天" else "最快一分钟，查看口径"
                // The speed card always opens its help. The daily-record card opens that day, or
                // the general help when there is no record.
                card.onClick {
                    when {
                        index == 1 -> speedHelp()
                        record != null -> { selectedDay = record.key; open("day") }
                        else -> generalHelp()
                    }
                }
            }
        }
        StatisticsUi.card(box).also { trail ->
            StatisticsUi.heading(trail, "输入足迹")
            StatisticsUi.pair(trail) { cell, index ->
                text(
                    cell, ((if (index == 0) state.usedDays().size else state.longestStreak()).toString()), 28f
                ); text(cell, if (index == 0) "天有输入" else "天最长连续", 12f, true, 6)
            }
            // Shows the first entry of usedDays(), if there is one.
            state.usedDays().firstOrNull()?.let { text(trail, "始于 $it", 12f, true, 18) }
        }
        StatisticsUi.card(box).also { discovery ->
            val features = listOf(
                Triple("光标手势", "action.cursor", "cursor"),
                Triple("范围删除", "action.range_delete", "delete"),
                Triple("撤销恢复", "action.undo", "undo"),
                Triple("联想补全", "writes.prediction", "prediction"),
                Triple("常用文本", "writes.common", "common"),
                Triple("AI 编辑", "writes.ai", "ai")
            )
            // The denominator is written as 6, matching the six entries in features.
            StatisticsUi.heading(discovery, "功能探索", "${features.count { state.total(it.second) > 0 }} / 6")
            // Lays the features out as two rows of three equal-width tiles.
            features.chunked(3).forEach { rowItems ->
                val row = LinearLayout(this)
                rowItems.forEach { (label, key, icon) ->
                    val count = state.total(key)
                    row.addView(AppUi.column(this).apply {
                        gravity = Gravity.CENTER; setPadding(0, AppUi.dp(context, 12), 0, AppUi.dp(context, 12))
                        background = UiStyle.ripple(context, 0, 12)
                        addView(
                            AppUi.icon(
                                context, icon, 20, if (count > 0) colors.accent else colors.muted
                            ), LinearLayout.LayoutParams(AppUi.dp(context, 24), AppUi.dp(context, 24))
                        )
                        StatisticsUi.text(this, label, 11f, colors.muted, 8).gravity = Gravity.CENTER
                        isFocusable = true; contentDescription = "$label，${n(count)} 次"
                        onClick {
                            val category = if (key.startsWith("writes")) "成功写入" else "操作"
                            dialog(label, "${n(count)} 次$category")
                        }
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                }
                discovery.addView(row)
            }
        }
    }

    private fun day(box: LinearLayout, state: InputStatistics.State) {
        // An unstored day reads as an empty Day. Its source breakdown then shows zeros, while the
        // headline may show "—" from knownCount.
        val value = state.days[selectedDay] ?: InputStatistics.Day()
        text(box, state.coverageLabel(selectedDay), 13f, true)
        val known = knownCount(state, LocalDate.parse(selectedDay))
        text(box, known?.let(::n) ?: "—", 44f, false, 12)
        text(box, "手动字符", 13f, true, 8); AppUi.space(box, 24)
        StatisticsUi.card(box).also { sources ->
            StatisticsUi.heading(sources, "输入来源", "字符") { sourceHelp() }
            breakdown(sources, InputStatistics.sources.map { (key, label) -> label to value.count("source.$key") })
        }
        StatisticsUi.heading(box, "最快一分钟", if (value.peakAt > 0) "${n(value.peak)} 字符" else "—") { speedHelp() }
        StatisticsUi.heading(box, "统计口径", "查看") { generalHelp() }
    }

    private fun consent() = AlertDialog.Builder(this).setTitle("开启输入统计")
        .setMessage("记录字符数量、输入来源、按键与编辑次数、时段和个人纪录。只在本机加密保存，不保存正文、原始按键序列或应用身份，不上传、不参与系统备份。密码、隐私输入和教程不统计。\n\n汇总持续保留，直到你清空。可随时暂停或导出。")
        .setNegativeButton("暂不开启", null)
        .setPositiveButton("同意并开启") { _, _ ->
            FeaturePlugins.enable(this, "statistics", true)
            FeaturePlugins.configureStatistics(this, true)
            BackgroundWork.run(
                { FeaturePlugins.flush(applicationContext) }
            ) { result ->
                if (result.isFailure) Toast.makeText(
                    this, "设置保存失败，请重新核对", Toast.LENGTH_LONG
                ).show()
                repository.refresh { render() }
            }
        }.show()

    private fun data(box: LinearLayout) {
        // Read once per render. The button below acts on this captured value, and the page is
        // redrawn after the change.
        val active = FeaturePlugins.recording(this, "statistics")
        StatisticsUi.card(box).also { status ->
            text(
                status, when {
                    // A repository error takes precedence over the recording status.
                    repository.error != null -> "记录暂不可用"; active -> "正在记录"; else -> "记录已暂停"
                }, 24f
            )
            text(status, "本机加密保存", 13f, true, 8)
            AppUi.button(status, if (active) "暂停统计" else "开启统计", true) {
                if (active) {
                    FeaturePlugins.configureStatistics(this, false)
                    BackgroundWork.run(
                        { FeaturePlugins.flush(applicationContext) }
                    ) { result ->
                        if (result.isFailure) Toast.makeText(
                            this, "设置保存失败，请重新核对", Toast.LENGTH_LONG
                        ).show(); repository.refresh { render() }
                    }
                } else consent()
            }
        }
        StatisticsUi.card(box).also { controls ->
            StatisticsUi.heading(controls, "隐私与保存", "查看") {
                dialog("隐私与保存", "计数与纪录在本机加密保存，不保存输入正文、原始按键序列或应用身份，不上传，不参与系统备份。\n\n暂停和卸载插件保留数据；清空会同时移除统计与成就。密码、隐私输入及教程不统计。过去的输入不会补记。")
            }
            StatisticsUi.heading(controls, "导出统计 JSON", "导出") {
                AlertDialog.Builder(this).setTitle("导出统计").setMessage("导出文件包含日期、时段汇总与计数，为未加密 JSON。请选择你信任的保存位置。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("选择保存位置") { _, _ -> export() }.show()
            }
            StatisticsUi.heading(controls, "清空统计与成就") {
                AlertDialog.Builder(this)
                    .setTitle("清空统计与成就？").setMessage("删除所有输入统计、日期纪录与成就。不会删除输入历史或个人词库；已导出的文件不受影响。")
                    .setNegativeButton("保留数据", null)
                    .setPositiveButton("清空") { _, _ ->
                        repository.clear { render() }
                    }.show()
            }
        }
    }

    private fun export() {
        // busy is reset in the callback whether or not JSON came back.
        if (busy) return; busy = true
        repository.export { json, error ->
            busy = false
            // A null JSON shows the repository's error message, or a default message if it gives
            // none.
            if (json == null) Toast.makeText(this, error ?: "统计尚未读取", Toast.LENGTH_LONG).show()
            else {
                exportData = json
                // Opens the system picker to create a JSON file named with today's date. 51 is the
                // request code that onActivityResult checks for.
                startActivityForResult(
                    Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json").putExtra(
                            Intent.EXTRA_TITLE, "clest-statistics-${LocalDate.now()}.json"
                        ), 51
                )
            }
        }
    }

    @Deprecated("Native Activity document picker")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request == 51) {
            // Takes and clears the held JSON first, so a cancelled pick leaves no stale data
            // behind.
            val json = exportData.also { exportData = null }
            // A cancelled pick or a missing URI ends here.
            val uri = data?.data.takeIf { result == RESULT_OK } ?: return
            // If the held JSON is gone, for example because the activity was recreated while the
            // picker was open, a fresh export is requested and written to the chosen file.
            if (json != null) writeJson(uri, json)
            else repository.export { value, error ->
                if (value != null) writeJson(uri, value)
                else Toast.makeText(this, error ?: "统计暂不可导出", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Runs on the TRANSFER background resource. Mode "wt" truncates the file, so a longer earlier
     * file leaves no trailing bytes. toByteArray encodes as UTF-8. A null stream throws through
     * checkNotNull and is reported as a failed export.
     */
    private fun writeJson(uri: Uri, json: String) =
        BackgroundWork.run(BackgroundWork.Resource.TRANSFER, action = {
            checkNotNull(contentResolver.openOutputStream(uri, "wt")) { "文件无法写入" }
                .use { it.write(json.toByteArray()) }
        }) { result ->
            Toast.makeText(
                this, if (result.isSuccess) "统计已导出" else "导出失败，请重试", Toast.LENGTH_LONG
            ).show()
        }
}
