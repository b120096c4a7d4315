/*
 * Shows the detail screen for a single feature plugin and runs its installation or removal through
 * a PluginOperation. The plugin comes from saved state or the "plugin" extra. Every change of
 * state ends in render(), which rebuilds the whole screen from the fields: a pending operation
 * shows progress or a result, learning shows the guided setup, and otherwise the per-plugin detail
 * view appears. The fields are saved in the instance state, and the operation object itself is
 * kept across configuration changes. Operations are observed only while the activity is resumed.
 * With install_only, the screen installs the plugin if needed and then finishes with a result.
 */
package st.clest.ime

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import java.text.NumberFormat

class PluginActivity : Activity() {
    /**
     * True only between onResume and onPause. beginOperation and the operation callbacks check it,
     * so nothing starts or redraws while the activity is paused.
     */
    private var resumed = false
    /**
     * Non-null while an install or removal is running or its result has not yet been dismissed.
     * While it is set, render() shows the operation screen instead of the details.
     */
    private var operation: PluginOperation? = null
    /**
     * Normalised through FeaturePlugins.find, so it is either a known plugin id or null. When it
     * is null, onCreate redirects and finishes.
     */
    private var selected: String? = null
    /**
     * When true and the plugin is installed, render() shows guide() instead of the detail view. It
     * is forced back to false whenever the plugin is not installed or an operation starts or ends.
     */
    private var learning = false
    private var tipsExpanded = false
    private var managementExpanded = false
    /**
     * Message from the last action run through update() that threw. It is shown at the top of the
     * detail views, cleared by a successful update and reset by beginOperation.
     */
    private var failure: String? = null
    /**
     * Setup progress for the plugin. guide() sets it to 1 and practice() sets it to 2; onResume
     * uses 2 to decide whether to leave the guide.
     */
    private var step = 0
    /**
     * The removal dialog currently open. It blocks a second dialog and is dismissed on pause and
     * destroy.
     */
    private var confirmation: Dialog? = null
    /**
     * Input state handed to FeatureSetupUi.render. It is saved in the instance state so partly
     * filled setup survives recreation.
     */
    private var configuration = Bundle()
    /**
     * When set, the activity works as a one-shot install step: it installs if needed and returns
     * RESULT_OK or RESULT_CANCELED instead of staying open.
     */
    private var installOnly = false

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        installOnly = intent.getBooleanExtra("install_only", false)
        configuration = saved?.getBundle("configuration") ?: Bundle()
        // A saved plugin id takes precedence over the intent extra. An id that find() does not
        // recognise sends the user to the features tab of MainActivity and ends this screen.
        selected = FeaturePlugins.find(saved?.getString("plugin") ?: intent.getStringExtra("plugin"))?.id
        if (selected == null) {
            startActivity(Intent(this, MainActivity::class.java).putExtra("tab", "features"))
            finish()
            return
        }
        learning = saved?.getBoolean("learning") ?: false
        tipsExpanded = saved?.getBoolean("tips_expanded") ?: false
        managementExpanded = saved?.getBoolean("management_expanded") ?: false
        // With a saved bundle, a missing "step" key reads as 0. Only a fresh start asks
        // FeaturePlugins for the stored step.
        step = saved?.getInt("step") ?: FeaturePlugins.step(this, selected!!)
        // The operation is restored in two ways. First, the retained instance is used if it
        // belongs to the same plugin, as after a rotation mid-install. Otherwise, if the saved
        // state recorded an operation, it is rebuilt from the saved removing flag. For example,
        // saved "operation" = false leads to recover(this, id, false).
        operation = (lastNonConfigurationInstance as? PluginOperation)?.takeIf {
            it.pluginId == selected
        } ?: saved?.takeIf { it.containsKey("operation") }?.getBoolean("operation")?.let {
            PluginOperation.recover(this, selected!!, it)
        }
        // The configure extra applies only on a fresh start, so recreation keeps the restored
        // learning and step values.
        if (saved == null && intent.getBooleanExtra("configure", false)) {
            learning = true
            step = 1
        }
        // On API 33 and later, the back gesture is routed to back() through the dispatcher. Older
        // versions reach the same method through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { back() }
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putBundle("configuration", configuration)
        out.putString("plugin", selected)
        out.putBoolean("learning", learning)
        out.putBoolean("tips_expanded", tipsExpanded)
        out.putBoolean("management_expanded", managementExpanded)
        out.putInt("step", step)
        // The key is written only while an operation exists. onCreate checks containsKey to tell
        // "no operation" apart from an operation whose removing flag is false.
        operation?.let { out.putBoolean("operation", it.removing) }
        super.onSaveInstanceState(out)
    }

    // Keeps the running operation across configuration changes.
    @Deprecated("Native Activity retained operation")
    override fun onRetainNonConfigurationInstance(): Any? = operation

    override fun onResume() {
        super.onResume()
        resumed = true
        if (selected == null) return
        // Returning from the tutorial started by practice() (step 2) leaves the guide once
        // FeaturePlugins reports the plugin as guided.
        if (step == 2 && FeaturePlugins.guided(this, selected!!)) learning = false
        // In install-only mode, a missing plugin is installed straight away. This works because
        // resumed was set true above, which beginOperation requires.
        if (installOnly && operation == null && !FeaturePlugins.installed(this, selected!!)) {
            beginOperation(FeaturePlugins.find(selected)!!, false)
            return
        }
        // Install-only mode with the plugin already present finishes at once with RESULT_OK. If an
        // operation is pending, execution falls through to render() instead.
        if (installOnly && operation == null) {
            setResult(RESULT_OK)
            finish()
            return
        }
        render()
    }

    override fun onPause() {
        // resumed is cleared before detaching, so any callback the operation delivers now is
        // ignored.
        resumed = false
        operation?.detach(this)
        confirmation?.dismiss()
        super.onPause()
    }

    override fun onDestroy() {
        // Repeats the detach and dismiss so that neither the operation nor the dialog keeps a
        // reference to this destroyed activity.
        operation?.detach(this)
        confirmation?.dismiss()
        super.onDestroy()
    }

    @Deprecated("Android callback")
    override fun onBackPressed() {
        back()
    }

    /**
     * Back follows a fixed order. While an operation has no result, back closes the activity
     * without cancelling the operation. Once a result exists, back dismisses it and shows the
     * details. Otherwise back leaves the guide if it is open, or finishes.
     */
    fun back() {
        if (operation != null) {
            if (operation?.result == null) finish() else {
                operation?.detach(this)
                operation = null
                render()
            }
            return
        }
        if (learning) {
            learning = false
            render()
        } else finish()
    }

    private fun settings(page: String) {
        startActivity(Intent(this, SettingsActivity::class.java).putExtra("page", page))
    }

    private fun schemes() {
        startActivity(Intent(this, DoublePinyinActivity::class.java))
    }

    /**
     * Stores step 2 before launching this plugin's tutorial with the demo skipped. onResume checks
     * that step when the user returns.
     */
    fun practice() {
        step = 2
        FeaturePlugins.progress(this, selected!!, step)
        startActivity(
            Intent(this, TutorialActivity::class.java)
                .putExtra("lesson", selected)
                .putExtra("skip_demo", true),
        )
    }

    fun render() {
        val plugin = FeaturePlugins.find(selected) ?: return
        // An operation that reports SUCCEEDED while matchesState returns false is dropped, and the
        // normal details are drawn in its place.
        if (operation?.result == PluginOperation.Result.SUCCEEDED && operation?.matchesState(this) == false) {
            operation?.detach(this)
            operation = null
            learning = false
        }
        operation?.let {
            renderOperation(plugin, it)
            return
        }
        val installed = FeaturePlugins.installed(this, plugin.id)
        // The guide is only reachable for installed plugins, so learning is cleared here when the
        // plugin is absent.
        if (!installed) learning = false
        val footer = AppUi.footer(this)
        // The footer is left out while learning, because guide() puts its own buttons in the
        // scrolling box.
        val box = AppUi.screen(this, plugin.name, { back() }, if (learning) null else footer)
        if (learning) {
            guide(box, plugin)
            return
        }
        if (installed && plugin.id == "double_pinyin") {
            doublePinyinDetails(box, footer, plugin)
            return
        }
        AppUi.badge(box, FeaturePlugins.status(this, plugin.id))
        failure?.let { AppUi.label(box, it, 13f, true).accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        // The headline is chosen by plugin id. Any id not listed, including "ai", gets the
        // translation headline.
        AppUi.label(box, when (plugin.id) {
            "common" -> "常用回复，随时取用"
            "copied" -> "找回复制过的文字"
            "double_pinyin" -> "两键输入一个音节"
            "emoji" -> "完整表情面板"
            "input" -> "找回写过的文字"
            else -> "把消息译成英文"
        }, 24f)
        AppUi.label(box, plugin.purpose, 14f, true)
        // Uninstalled plugins get an animated demo, an extra catalog preview for emoji, and a
        // single install button. The return after that button skips every installed-only section.
        if (!installed) {
            AppUi.section(box, "操作示范")
            box.addView(
                TutorialDemoView(this, Lessons.plugin(this, plugin.id)),
                LinearLayout.LayoutParams(-1, AppUi.dp(this, 220)),
            )
        }
        if (!installed) {
            if (plugin.id == "emoji") {
                val catalog = EmojiCatalog.load(this)
                AppUi.label(
                    box,
                    "${catalog.entries.size} 个表情 · 完整分类 · 内置彩色字体",
                    15f,
                )
                EmojiPicker.preview(box)
            }
            AppUi.button(footer, "安装插件", true) { beginOperation(plugin, false) }
            return
        }
        // Installed but inactive plugins get only an enable button in the footer. Active plugins
        // get an action chosen by id. This when has no else branch, so other ids add no footer
        // action.
        if (!FeaturePlugins.active(this, plugin.id)) AppUi.button(
            footer,
            "启用插件",
            true,
        ) {
            update { FeaturePlugins.enable(this, plugin.id, true) }
        } else when (plugin.id) {
            "common" -> AppUi.button(footer, "管理常用文本", true) { use("common") }
            "emoji" -> {
                val catalog = EmojiCatalog.load(this)
                AppUi.section(
                    box,
                    "${catalog.entries.size} 个表情",
                    "${catalog.categories.size} 个分类",
                )
                EmojiPicker.preview(box)
                AppUi.button(footer, "打开表情面板", true) { use("emoji") }
                AppUi.section(box, "表情设置")
                val options = AppUi.group(box)
                AppUi.row(
                    options,
                    "表情数据",
                    "Unicode ${catalog.version} · 内置彩色字体",
                    "data",
                ) { settings("emoji_data") }
                AppUi.row(
                    options,
                    "快捷输入",
                    "上滑表情键，快速输入五个常用项",
                    "emoji",
                ) { settings("emoji") }
            }
            "copied", "input" -> {
                // While recording is off, the screen explains what is stored. The consent button
                // then switches recording on using the current limit and days values.
                if (!FeaturePlugins.recording(this, plugin.id)) {
                    AppUi.label(
                        box,
                        if (plugin.id == "copied") {
                            "开启后保存近期复制的纯文本；敏感内容不记录。"
                        } else {
                            "开启后保存通过 keys.example 输入的文字；密码和隐私输入不记录。"
                        },
                        14f,
                        true,
                    )
                    AppUi.label(
                        box,
                        "加密保存在本机，默认保留 ${FeaturePlugins.limit(this, plugin.id)} 条、" +
                            "${FeaturePlugins.days(this, plugin.id)} 天。",
                        13f,
                        true,
                    )
                    AppUi.button(footer, "同意并开启记录", true) {
                        update {
                            FeaturePlugins.configureHistory(
                                this,
                                plugin.id,
                                true,
                                FeaturePlugins.limit(this, plugin.id),
                                FeaturePlugins.days(this, plugin.id),
                            )
                        }
                    }
                } else AppUi.button(
                    footer,
                    if (plugin.id == "copied") "查看复制历史" else "查看输入历史",
                    true,
                ) { use(plugin.id) }
                // Opens the guide at step 1, where FeatureSetupUi shows the recording options.
                AppUi.row(
                    box,
                    "记录设置",
                    "暂停记录、数量与保存期限",
                    "input",
                ) {
                    step = 1
                    learning = true
                    render()
                }
            }
            "ai" -> {
                AppUi.section(box, "翻译示例")
                box.addView(
                    TutorialDemoView(this, Lessons.plugin(this, plugin.id)),
                    LinearLayout.LayoutParams(-1, AppUi.dp(this, 220)),
                )
                AppUi.label(
                    box,
                    "选择文字和指令后才发送；先看译文，再确认替换。",
                    13f,
                    true,
                )
                // The button label and its action both depend on whether AI settings are
                // configured. The button either opens the AI panel or sends the user to the AI
                // settings page.
                AppUi.button(
                    footer,
                    if (AiSettings(this).configured()) "开始 AI 编辑" else "连接 AI 服务",
                    true,
                ) {
                    if (AiSettings(this).configured()) use("ai") else settings("ai")
                }
                if (AiSettings(this).configured()) {
                    configurationRows(box, plugin.id)
                } else AppUi.row(
                    box,
                    "AI 指令",
                    "译为英文、润色与自定义处理",
                    "common",
                ) { settings("prompts") }
            }
        }
        // Every installed plugin that reaches this point gets the learning row, follow-up tips and
        // the management section. The double-pinyin layout builds its own versions of these
        // instead.
        AppUi.section(box, "按需学习")
        AppUi.row(
            box,
            if (FeaturePlugins.guided(this, plugin.id)) "再练一次" else "使用教程",
            Lessons.plugin(this, plugin.id).brief,
            "learn",
        ) { practice() }
        LessonTips.add(
            box,
            Lessons.followups(this, plugin.id),
            tipsExpanded,
            { tipsExpanded = it },
        ) { id -> startActivity(Intent(this, TutorialActivity::class.java).putExtra("lesson", id)) }
        management(box, plugin)
    }

    /**
     * Runs a settings change and keeps its error message, or a fixed fallback text when the
     * exception has no message. It always redraws. For example, if the action throws an exception
     * with message "x", failure becomes "x"; if it succeeds, failure becomes null.
     */
    private fun update(action: () -> Unit) {
        failure = runCatching(action).exceptionOrNull()?.let {
            it.message ?: "设置未保存，请核对当前状态。"
        }
        render()
    }

    private fun use(panel: String) {
        // Checks again that the plugin is active, in case it was disabled since the button was
        // drawn. If not, the screen is simply redrawn.
        if (!FeaturePlugins.active(this, selected!!)) {
            render()
            return
        }
        startActivity(
            Intent(this, TutorialActivity::class.java)
                .putExtra("lesson", "free")
                .putExtra("open_panel", panel),
        )
    }

    /**
     * A row toggles managementExpanded. The removal controls appear below it only while the
     * section is expanded.
     */
    private fun management(box: LinearLayout, plugin: FeaturePlugins.Plugin) {
        AppUi.row(
            box,
            "插件管理",
            if (managementExpanded) "收起" else "停用与卸载",
            plugin.id,
        ) {
            managementExpanded = !managementExpanded
            render()
        }
        if (managementExpanded) removalControls(box, plugin)
    }

    private fun removalControls(box: LinearLayout, plugin: FeaturePlugins.Plugin) {
        // Active plugins offer both disable and uninstall. Inactive ones offer uninstall only.
        // Both paths to uninstall go through the confirmation dialog.
        if (FeaturePlugins.active(this, plugin.id)) AppUi.secondaryPair(
            box,
            "停用插件",
            { update { FeaturePlugins.enable(this, plugin.id, false) } },
            "卸载${plugin.name}",
            { confirmRemoval(plugin) },
        ) else AppUi.button(box, "卸载${plugin.name}") { confirmRemoval(plugin) }
    }

    /**
     * Replaces the generic detail view for an installed double-pinyin plugin. It is built around
     * the selected scheme and an example of how to type a word.
     */
    private fun doublePinyinDetails(
        box: LinearLayout,
        footer: LinearLayout,
        plugin: FeaturePlugins.Plugin,
    ) {
        failure?.let { AppUi.label(box, it, 13f, true).accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        val scheme = DoublePinyinSchemes.selected(this)
        AppUi.badge(box, FeaturePlugins.status(this, plugin.id))
        AppUi.label(box, scheme.name, 27f)
        AppUi.label(box, "每个音节两个按键，当前方案的输入示例：", 14f, true)
        val hero = AppUi.card(box, 16)
        hero.addView(
            LinearLayout(this).apply {
                gravity = android.view.Gravity.CENTER_VERTICAL
                addView(AppUi.text(this@PluginActivity, "中国", 22f), LinearLayout.LayoutParams(0, -2, 1f))
                addView(AppUi.text(this@PluginActivity, "zhōng guó", 12f, true))
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = AppUi.dp(this@PluginActivity, 14)
            },
        )
        // The code view height scales with the font scale. For example, 54 × 1.3 gives 70, which
        // is then converted through AppUi.dp.
        val code = DoublePinyinCodeView(this)
        hero.addView(
            code,
            LinearLayout.LayoutParams(
                -1,
                AppUi.dp(
                    this,
                    (54 * resources.configuration.fontScale).toInt(),
                ),
            ),
        )
        val value = DoublePinyinSchemes.examples(this).getString("中国")
        // The example lookup must return a value for this key, otherwise the non-null assertion
        // throws. The value is shown now and shown again on a later main-thread pass, which is
        // skipped if the view is no longer shown.
        code.show(value!!)
        code.post { if (code.isShown) code.show(value!!) }
        if (FeaturePlugins.active(this, plugin.id)) {
            AppUi.button(footer, "开始输入", true) { use("typing") }
        }
        AppUi.row(
            box,
            "双拼练习场",
            "按住学习键查看键位",
            "learn",
        ) {
            startActivity(Intent(this, DoublePinyinLearningActivity::class.java))
        }
        AppUi.section(box, "日常输入")
        AppUi.row(box, "双拼方案", scheme.name, "double_pinyin") { schemes() }
        if (!FeaturePlugins.active(this, plugin.id)) AppUi.button(
            footer,
            "启用双拼",
            true,
        ) {
            update { FeaturePlugins.enable(this, plugin.id, true) }
        }
        AppUi.section(box, "学习")
        AppUi.row(
            box,
            if (FeaturePlugins.guided(this, plugin.id)) "再练一次" else "使用教程",
            "试着输入一个词",
            "learn",
        ) { practice() }
        LessonTips.add(
            box,
            Lessons.followups(this, plugin.id),
            tipsExpanded,
            { tipsExpanded = it },
        ) { id -> startActivity(Intent(this, TutorialActivity::class.java).putExtra("lesson", id)) }
        AppUi.row(
            box,
            "更多输入设置",
            if (managementExpanded) "收起" else "混输、学习键与插件管理",
            "settings",
        ) {
            managementExpanded = !managementExpanded
            render()
        }
        // When expanded, this layout adds the mixed-input and learning-key toggles ahead of the
        // shared removal controls.
        if (managementExpanded) {
            doublePinyinToggles(box)
            removalControls(box, plugin)
        }
    }

    /**
     * Both toggles save through update(), so a failure is shown and the screen redraws with the
     * stored value.
     */
    private fun doublePinyinToggles(box: LinearLayout) {
        AppUi.toggle(
            box,
            "允许全拼混输",
            "双拼和全拼都能输入",
            DoublePinyinSchemes.mixed(this),
        ) { enabled ->
            update { DoublePinyinSchemes.setMixed(this, enabled) }
        }
        AppUi.toggle(
            box,
            "显示学习键",
            "按住时显示双拼键位",
            DoublePinyinSchemes.learningKey(this),
        ) { enabled ->
            update { DoublePinyinSchemes.setLearningKey(this, enabled) }
        }
    }

    private fun beginOperation(plugin: FeaturePlugins.Plugin, removing: Boolean) {
        // Ignored while another operation exists or while the activity is paused. This stops a
        // second operation or a start from the background.
        if (operation != null || !resumed) return
        failure = null
        operation = PluginOperation.begin(this, plugin.id, removing)
        learning = false
        render()
    }

    private fun confirmRemoval(plugin: FeaturePlugins.Plugin) {
        // Only one confirmation dialog can be open at a time, and none is opened while an
        // operation is running.
        if (confirmation != null || operation != null) return
        val dialog = Dialog(this)
        val box = AppUi.column(this).apply {
            setPadding(
                AppUi.dp(this@PluginActivity, 24),
                AppUi.dp(this@PluginActivity, 20),
                AppUi.dp(this@PluginActivity, 24),
                AppUi.dp(this@PluginActivity, 20),
            )
            background = AppUi.surface(this@PluginActivity, radius = 28)
        }
        box.addView(LinearLayout(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(AppUi.icon(this@PluginActivity, plugin.id, 24).apply {
                background = AppUi.surface(this@PluginActivity, AppUi.colors(this@PluginActivity).highlight, 16, false)
                setPadding(AppUi.dp(this@PluginActivity, 12), AppUi.dp(this@PluginActivity, 12), AppUi.dp(this@PluginActivity, 12), AppUi.dp(this@PluginActivity, 12))
            }, LinearLayout.LayoutParams(AppUi.dp(this@PluginActivity, 48), AppUi.dp(this@PluginActivity, 48)).apply { marginEnd = AppUi.dp(this@PluginActivity, 14) })
            addView(AppUi.text(this@PluginActivity, "卸载${plugin.name}？", 22f), LinearLayout.LayoutParams(0, -2, 1f))
        })
        AppUi.label(box, "卸载后将无法使用这项功能。", 15f)
        val keep = AppUi.card(box, 14, true)
        keep.addView(LinearLayout(this@PluginActivity).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(AppUi.icon(this@PluginActivity, "lock", 18), LinearLayout.LayoutParams(AppUi.dp(this@PluginActivity, 24), AppUi.dp(this@PluginActivity, 24)).apply { marginEnd = AppUi.dp(this@PluginActivity, 8) })
            addView(AppUi.text(this@PluginActivity, if (plugin.id == "ai") "AI 设置和密钥会保留" else "已保存的内容和设置会保留", 13f), LinearLayout.LayoutParams(0, -2, 1f))
        })
        val actions = LinearLayout(this)
        actions.addView(Button(this).apply { text = "取消"; AppUi.styleButton(this, secondary = true); UiStyle.onClick(this) { dialog.dismiss() } }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = AppUi.dp(this@PluginActivity, 10) })
        // The uninstall button dismisses the dialog before starting the removal. The dismiss
        // listener therefore clears confirmation before beginOperation redraws.
        actions.addView(Button(this).apply { text = "卸载"; AppUi.styleButton(this, true); UiStyle.onClick(this) { dialog.dismiss(); beginOperation(plugin, true) } }, LinearLayout.LayoutParams(0, -2, 1f))
        box.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(this@PluginActivity, 6) })
        dialog.setContentView(ScrollView(this).apply {
            isFillViewport = false
            isVerticalScrollBarEnabled = false
            addView(box)
        })
        dialog.setCanceledOnTouchOutside(true)
        // The listener clears the field only if it still holds this dialog, so an older dialog
        // cannot clear a newer one.
        dialog.setOnDismissListener { if (confirmation === dialog) confirmation = null }
        confirmation = dialog
        // The window's background, dim and size are adjusted after show().
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.28f)
            // The width is capped at 380dp and keeps 40dp of total margin. For example, on a
            // 360dp-wide screen at density 1, min(380, 320) gives 320 pixels.
            val width = minOf(AppUi.dp(this@PluginActivity, 380), resources.displayMetrics.widthPixels - AppUi.dp(this@PluginActivity, 40))
            setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun renderOperation(plugin: FeaturePlugins.Plugin, command: PluginOperation) {
        // Installs use the detailed progress screen. This method draws only the removal screen.
        if (!command.removing) {
            renderInstallation(plugin, command)
            return
        }
        val box = AppUi.screen(this, plugin.name, { back() })
        // A removal counts as succeeded only when the result is SUCCEEDED and matchesState agrees.
        // Success clears the operation at once and either returns RESULT_OK or shows a toast and
        // redraws.
        val succeeded = command.result == PluginOperation.Result.SUCCEEDED && command.matchesState(this)
        if (command.result != null && succeeded) {
            command.detach(this)
            operation = null
            learning = false
            if (installOnly) {
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(
                    this,
                    if (command.removing) "已卸载，保存内容和设置已保留" else "插件已安装",
                    Toast.LENGTH_SHORT,
                ).show()
                render()
            }
            return
        }
        // Here any result means failure. This includes SUCCEEDED with a state mismatch, which
        // falls through to the "not completed" screen.
        val failed = command.result != null
        AppUi.label(
            box,
            if (failed) "操作未完成" else if (command.removing) "正在卸载" else "正在安装插件",
            27f,
        )
        if (failed) {
            AppUi.label(box, "请核对当前状态后再操作。", 14f, true)
            AppUi.button(box, "返回插件详情", true) {
                command.detach(this)
                operation = null
                learning = false
                render()
            }
        } else {
            box.addView(ProgressBar(this), LinearLayout.LayoutParams(-1, AppUi.dp(this, 64)))
            // The observer redraws only when the activity is resumed, this is still the current
            // operation, and a result has arrived.
            command.observe(this) {
                if (resumed && operation === command && command.result != null) render()
            }
        }
    }

    /**
     * Builds the install screen: a title, detail text, a status line with a percentage, a
     * horizontal bar and a PluginOperationView. The view feeds progress into the other widgets and
     * reports completion.
     */
    private fun renderInstallation(plugin: FeaturePlugins.Plugin, command: PluginOperation) {
        val footer = AppUi.footer(this)
        val box = AppUi.screen(this, plugin.name, { back() }, footer)
        val title = AppUi.label(box, "正在安装插件", 27f).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val detail = AppUi.label(box, "将${plugin.name}添加到键盘。", 14f, true)
        val status = AppUi.text(this, "准备安装", 14f, true).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val percent = AppUi.text(this, "", 14f).apply {
            gravity = android.view.Gravity.END
            minimumWidth = AppUi.dp(this@PluginActivity, 48)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            fontFeatureSettings = "tnum"
        }
        val row = LinearLayout(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(status, LinearLayout.LayoutParams(0, -2, 1f))
            addView(percent, LinearLayout.LayoutParams(-2, -2))
        }
        val progress = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal,
        ).apply {
            max = 100
            isIndeterminate = false
            contentDescription = "安装进度"
            progressTintList =
                ColorStateList.valueOf(AppUi.colors(context).accent)
            progressBackgroundTintList =
                ColorStateList.valueOf(AppUi.colors(context).utility)
        }
        // The button stays disabled until the completion callback enables it. Its own guard
        // ignores stale or unfinished operations. Completion is worked out again at click time to
        // pick the install-only result code.
        val action = AppUi.button(footer, "继续", true) {
            if (operation !== command || command.result == null) return@button
            val completed = command.result == PluginOperation.Result.SUCCEEDED && command.matchesState(this)
            command.detach(this)
            operation = null
            learning = false
            if (installOnly) {
                setResult(if (completed) RESULT_OK else RESULT_CANCELED)
                finish()
            } else render()
        }.apply { isEnabled = false }
        // Progress values from 0 to 100 are divided by 100 for the locale's percent format. For
        // example, 42 becomes 0.42 and is shown as "42%" in many locales.
        val percentFormat = NumberFormat.getPercentInstance()
        // On completion, stale or paused calls are ignored. A success that no longer matches the
        // stored state drops the operation and shows the details. Otherwise the texts switch to
        // the finished or unfinished wording and the button is enabled.
        val presentation = PluginOperationView(
            this,
            command,
            { completed ->
                if (operation !== command || !resumed) return@PluginOperationView
                if (completed && !command.matchesState(this)) {
                    command.detach(this)
                    operation = null
                    learning = false
                    render()
                    return@PluginOperationView
                }
                title.text = if (completed) "安装完成" else "安装未完成"
                status.text = if (completed) "已安装" else "未完成"
                detail.text = when {
                    !completed -> "请返回插件详情，核对当前状态后再操作。"
                    plugin.id == "common" -> "现在可以保存常用回复，随时插入。"
                    plugin.id == "copied" -> "开启记录前，需要你的明确同意。"
                    plugin.id == "double_pinyin" -> "选择方案并启用后，就能使用双拼。"
                    plugin.id == "emoji" -> "表情键已添加到键盘，可以浏览完整分类。"
                    plugin.id == "input" -> "开启记录前，需要你的明确同意。"
                    else -> "连接自己的 AI 服务后，即可翻译和编辑文字。"
                }
                if (!completed) action.text = "返回插件详情"
                action.isEnabled = true
            },
        ) { value, message ->
            percent.text = percentFormat.format(value / 100.0)
            // The bar jumps to the new value without animation. The status text is replaced only
            // when the message differs, so its polite live region is not refreshed with the same
            // text.
            progress.setProgress(value, false)
            if (status.text.toString() != message) status.text = message
        }
        box.addView(
            presentation,
            LinearLayout.LayoutParams(-1, AppUi.dp(this, 220)),
        )
        box.addView(row, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = AppUi.dp(this@PluginActivity, 8)
        })
        box.addView(progress, LinearLayout.LayoutParams(-1, AppUi.dp(this@PluginActivity, 6)).apply {
            topMargin = AppUi.dp(this@PluginActivity, 10)
        })
        // Observe the operation only while this screen is resumed.
        if (resumed) command.observe(this) {
            if (operation === command && resumed) presentation.changed()
        }
    }

    /**
     * Adds the settings rows for a plugin id. An id with no branch adds nothing.
     */
    private fun configurationRows(box: LinearLayout, id: String) {
        when (id) {
            "double_pinyin" -> {
                AppUi.row(
                    box,
                    "双拼方案",
                    DoublePinyinSchemes.selected(this).name,
                    "double_pinyin",
                ) { schemes() }
                doublePinyinToggles(box)
                AppUi.row(
                    box,
                    "双拼练习场",
                    "按住学习键查看键位",
                    "learn",
                ) {
                    startActivity(Intent(this, DoublePinyinLearningActivity::class.java))
                }
            }
            "copied", "input" -> AppUi.row(
                box,
                "记录与保存设置",
                if (FeaturePlugins.recording(this, id)) {
                    "${FeaturePlugins.limit(this, id)} 条 · ${
                        FeaturePlugins.days(this, id)
                    } 天"
                } else "自动记录已暂停",
                "input",
            ) {
                step = 1
                learning = true
                render()
            }
            "ai" -> {
                AppUi.row(
                    box,
                    "AI 服务",
                    if (AiSettings(this).configured()) "已配置" else "连接服务",
                    "ai",
                ) { settings("ai") }
                AppUi.row(
                    box,
                    "AI 指令",
                    "译为英文、润色与自定义处理",
                    "common",
                ) { settings("prompts") }
            }
            "common" -> AppUi.row(
                box,
                "常用文本练习",
                "在键盘短语库中添加与管理",
                "common",
            ) { practice() }
            "emoji" -> AppUi.row(
                box,
                "常用表情与最近使用",
                EmojiSettings.load(this).joinToString("  "),
                "emoji",
            ) { settings("emoji") }
        }
    }

    /**
     * Each redraw of the guide stores step 1 with FeaturePlugins and in step. FeatureSetupUi
     * receives the saved configuration bundle, a redraw callback and practice() as its completion
     * action.
     */
    private fun guide(box: LinearLayout, plugin: FeaturePlugins.Plugin) {
        AppUi.badge(box, FeaturePlugins.status(this, plugin.id))
        val demo = TutorialDemoView(this, Lessons.plugin(this, plugin.id))
        box.addView(demo, LinearLayout.LayoutParams(-1, AppUi.dp(this, 210)))
        AppUi.label(box, plugin.purpose, 16f)
        FeaturePlugins.progress(this, plugin.id, 1)
        step = 1
        FeatureSetupUi.render(this, box, plugin.id, configuration, { render() }) { practice() }
        if (LearningProgress.status(this, plugin.id) == "completed") {
            AppUi.label(box, "练习已完成", 13f, true)
        }
        AppUi.button(box, "重播示范") { demo.replay() }
        // "Continue later" goes through back(), which clears learning and redraws the details
        // instead of closing the screen.
        AppUi.button(box, "稍后继续") { back() }
    }
}
