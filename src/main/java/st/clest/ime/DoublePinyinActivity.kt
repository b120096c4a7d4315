/*
 * Browses, selects, edits, imports and exports double-pinyin schemes, with render() rebuilding the
 * whole screen from state fields. A non-null draft means the editor, a detail id that matches a
 * loaded item means a detail card, and otherwise the scheme list is shown. Edits live in EditTexts
 * only until capture() copies them into the draft JSON, which is what survives tab switches and
 * instance-state saves. Storage writes go through save(), which runs work off the main thread with
 * controls disabled. File import and export go through the document picker and onActivityResult.
 */
package st.clest.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.nio.charset.CharacterCodingException
import org.json.JSONException
import org.json.JSONObject

class DoublePinyinActivity : Activity() {
    /**
     * Runs action in the background and passes its value to done, or its failure to error(). The
     * saving flag drops repeat calls while one is running. Only controls that were enabled and
     * clickable, or text fields, are disabled, and exactly that list is re-enabled afterwards.
     * Views already disabled, such as the in-use button, therefore stay disabled.
     */
    private fun <T> save(action: () -> T, done: (T) -> Unit) {
        if (saving) return
        saving = true
        val controls = saveControls(window.decorView).filter { it.isEnabled && (it.isClickable || it is EditText) }
        controls.forEach { it.isEnabled = false }
        val app = applicationContext
        BackgroundWork.run({
            // flush runs in the same background block after action returns, and is skipped if
            // action throws.
            action().also { FeaturePlugins.flush(app) }
        }, { result ->
            saving = false
            controls.forEach { it.isEnabled = true }
            // If the screen finished or was destroyed meanwhile, neither done nor error runs, but
            // the flag and controls are still reset.
            if (!isFinishing && !isDestroyed) result.onSuccess { done(it) }.onFailure { error(it) }
        })
    }

    /**
     * Returns view and all its descendants in pre-order with the root first; a plain View yields a
     * one-element list.
     */
    private fun saveControls(view: View): List<View> {
        val children = if (view is ViewGroup) (0 until view.childCount).flatMap { saveControls(view.getChildAt(it)) } else emptyList()
        return listOf(view) + children
    }

    private fun dp(n: Int) = UiStyle.dp(this, n)
    private var showKeymap = false
    private var keymapSection = "initials"
    /**
     * Id of the scheme on the detail page; render() clears it when no loaded item has this id.
     */
    private var detail: String? = null
    /**
     * Id passed to the save call; null makes the draft a new scheme, as for copies.
     */
    private var editId: String? = null
    /**
     * Working scheme JSON while editing; non-null switches render() to the editor. It holds the
     * raw override text under _overrideDraft until validatedDraft() parses it.
     */
    private var draft: JSONObject? = null
    private var section = "initials"
    private var nameField: EditText? = null
    /**
     * Inputs for the tab on screen, keyed by syllable; cleared on every render so capture() writes
     * only that tab.
     */
    private val fields = linkedMapOf<String, EditText>()
    private var overrideField: EditText? = null
    /**
     * Editor error label; while null, error() falls back to a toast.
     */
    private var formError: TextView? = null
    private var body: LinearLayout? = null
    private var saving = false

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        showKeymap = saved?.getBoolean("keymap") ?: false
        keymapSection = saved?.getString("keymap_section") ?: "initials"
        detail = saved?.getString("detail"); editId = saved?.getString("editId")
        // The draft comes back from its JSON text, so edits captured in onSaveInstanceState are
        // kept.
        draft = saved?.getString("draft")?.let(::JSONObject); section = saved?.getString("section") ?: "initials"
        pendingExport = saved?.getByteArray("export")
        // Page keys are listed under pages, and each offset is stored as scroll_<key>, e.g.
        // scroll_draft:finals.
        saved?.getStringArrayList("pages")?.forEach { positions[it] = saved.getInt("scroll_$it") }
        // From API 33, back arrives through the dispatcher; older versions use onBackPressed, and
        // both end in back().
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback)
        render()
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.unregisterOnBackInvokedCallback(backCallback)
        fileTransfer?.close(); fileTransfer = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(out: Bundle) {
        // rememberScroll runs first so the page on screen records its current offset before
        // positions is written.
        rememberScroll(); out.putStringArrayList("pages", ArrayList(positions.keys))
        positions.forEach { (key, value) -> out.putInt("scroll_$key", value) }
        // capture() copies field text into draft before it is serialized; the EditTexts have
        // saving disabled, so this is the only copy that outlives recreation.
        capture(); out.putBoolean("keymap", showKeymap); out.putString("keymap_section", keymapSection)
        out.putString("detail", detail); out.putString("editId", editId); out.putString("draft", draft?.toString())
        out.putString("section", section); out.putByteArray("export", pendingExport)
        super.onSaveInstanceState(out)
    }

    @Deprecated("Android 10–12 back")
    override fun onBackPressed() = back()
    private val backCallback by lazy { OnBackInvokedCallback { back() } }
    /**
     * Steps back one level: a draft asks before being discarded, a detail page returns to the
     * list, and the list closes the screen. Discarding leaves detail untouched, so the page the
     * editor was opened from comes back.
     */
    fun back() {
        // During a save the screen closes without prompting; save() then skips done because
        // isFinishing is true.
        if (saving) return finish()
        if (draft != null) AlertDialog.Builder(this).setTitle("放弃未保存的修改？")
            .setNegativeButton("继续编辑") { d, w -> UiStyle.dialogTap(d, w) }
            .setPositiveButton("放弃") { d, w -> UiStyle.dialogTap(d, w); draft = null; render() }
            .show().also(UiStyle::dialogFeedback)
        else if (detail != null) { detail = null; render() } else finish()
    }

    /**
     * Routes any exception from action to error() instead of letting it escape the click handler.
     */
    private fun button(layout: LinearLayout, text: String, primary: Boolean = false, action: () -> Unit) {
        AppUi.button(layout, text, primary) { runCatching(action).onFailure(::error) }
    }

    private fun error(t: Throwable) {
        val text = message(t)
        formError?.apply { this.text = text; visibility = View.VISIBLE }
            ?: Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Maps failures to user text: decoding and JSON errors by type, validation errors by message
     * prefix, and anything else by its own message or a generic fallback.
     */
    private fun message(t: Throwable): String = when {
        t is CharacterCodingException -> "文件编码无效，请使用 UTF-8。"
        t is JSONException -> "内容不是完整的方案 JSON，请检查后再试。"
        t.message?.startsWith("missing field") == true -> "方案内容不完整，请粘贴完整的导出文件。"
        t.message?.startsWith("unknown field") == true -> "方案含有不支持的字段，请使用导出的方案文件。"
        else -> t.message ?: "操作失败，请稍后再试。"
    }

    /**
     * Scroll offsets by page key: list, detail:<id> or draft:<section>, so each editor tab keeps
     * its own position.
     */
    private val positions = linkedMapOf<String, Int>()
    private var renderedPage: String? = null
    /**
     * Reads the offset from the ScrollView wrapping body, or 0 if it has none.
     */
    private fun rememberScroll() { renderedPage?.let { positions[it] = (body?.parent as? ScrollView)?.scrollY ?: 0 } }

    /**
     * Stores the outgoing page's scroll, drops the old editor inputs, then draws the editor, the
     * detail page or the list.
     */
    private fun render() {
        rememberScroll()
        fields.clear(); nameField = null; overrideField = null; formError = null
        val items = DoublePinyinSchemes.items(this); val selected = DoublePinyinSchemes.selected(this)
        val selectedDetail = items.firstOrNull { it.id == detail }
        // Only the editor and detail pages get a footer, and the footer!! uses below depend on
        // that.
        val footer = if (draft != null || selectedDetail != null) AppUi.footer(this) else null
        val layout = AppUi.screen(this, if (draft != null) "编辑双拼方案" else if (selectedDetail != null) "方案详情" else "双拼方案", ::back, footer)
        val page = draft?.let { "draft:$section" } ?: selectedDetail?.let { "detail:${it.id}" } ?: "list"
        body = layout; renderedPage = page
        // Restores scroll after layout; the identity check skips this when a later render() has
        // already replaced body.
        layout.post { if (body === layout) (layout.parent as? ScrollView)?.scrollTo(0, positions[page] ?: 0) }
        if (draft != null) return editor(layout, footer!!)
        if (selectedDetail != null) {
            val card = AppUi.card(layout, 20, true)
            AppUi.badge(card, if (selectedDetail.custom) "我的方案" else "内置方案")
            AppUi.label(card, selectedDetail.name, 27f); examples(card, selectedDetail.scheme)
            AppUi.button(footer!!, if (selected.id == selectedDetail.id) "当前正在使用" else "使用此方案", true) {
                save({ DoublePinyinSchemes.select(this, selectedDetail.id) }) { render() }
            }.apply {
                isEnabled = selected.id != selectedDetail.id
                // An in-use scheme's disabled button is restyled as a highlighted check badge
                // instead of a greyed-out button.
                if (!isEnabled) { stateListAnimator = null; alpha = 1f; background = AppUi.surface(context, AppUi.colors(context).highlight, 17, false); setTextColor(AppUi.colors(context).accent); compoundDrawablePadding = dp(8); setCompoundDrawablesWithIntrinsicBounds(AppIcon(context, "check", AppUi.colors(context).accent, 18), null, null, null) }
            }
            button(layout, if (showKeymap) "收起键位" else "查看键位") { showKeymap = !showKeymap; render() }
            if (showKeymap) {
                AppUi.space(layout, 14)
                val keymap = AppUi.column(this); layout.addView(keymap, LinearLayout.LayoutParams(-1, -2))
                renderDisplay(keymap, selectedDetail)
            }
            AppUi.section(layout, "自定义")
            // Copying opens the editor with editId null; only custom schemes can be edited in
            // place or deleted.
            button(layout, "复制为自定义方案") { begin(selectedDetail, true) }
            if (selectedDetail.custom) button(layout, "编辑方案") { begin(selectedDetail, false) }
            AppUi.section(layout, "导出与分享")
            AppUi.secondaryPair(layout, "导出方案文件", {
                runCatching {
                    // Bytes are built before the picker opens, because the destination only
                    // arrives later in onActivityResult under code 102.
                    pendingExport = DoublePinyinSchemes.export(selectedDetail)
                    startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "${selectedDetail.name}.clest-double-pinyin.json"), 102)
                }.onFailure(::error)
            }, "分享方案", { runCatching { startActivity(Intent.createChooser(SchemeShareProvider.intent(this, selectedDetail), "分享${selectedDetail.name}")) }.onFailure(::error) })
            if (selectedDetail.custom) button(layout, "删除方案") {
                AlertDialog.Builder(this).setTitle("删除${selectedDetail.name}？")
                    .setMessage(if (selected.id == selectedDetail.id) "删除后将使用小鹤双拼。" else "已导出的文件仍然保留。")
                    .setNegativeButton("取消") { d, w -> UiStyle.dialogTap(d, w) }
                    .setPositiveButton("删除") { d, w -> UiStyle.dialogTap(d, w); save({ DoublePinyinSchemes.delete(this, selectedDetail.id) }) { detail = null; render() } }
                    .show().also(UiStyle::dialogFeedback)
            }
            return
        }
        // Reaching the list means detail matched no item, e.g. after a delete, so it is cleared.
        detail = null
        val hero = AppUi.card(layout, 20, true); AppUi.badge(hero, "当前方案")
        AppUi.label(hero, selected.name, 27f); examples(hero, selected.scheme)
        AppUi.section(layout, "内置方案", "4 款")
        items.filterNot { it.custom }.forEach { renderSchemeRow(layout, selected, it) }
        val count = items.count { it.custom }; AppUi.section(layout, "我的方案", if (count > 0) "$count 款" else "")
        // With no custom schemes, an empty-state card offers to copy the selected one.
        if (items.none { it.custom }) AppUi.card(layout, 18).let { card ->
            card.addView(AppUi.icon(this, "typing", 26), LinearLayout.LayoutParams(dp(32), dp(32)))
            AppUi.label(card, "从熟悉的方案开始", 17f)
            card.addView(AppUi.text(this, "复制一份，再调整自己的键位。", 12f, true))
            button(card, "复制当前方案") { begin(selected, true) }
        }
        items.filter { it.custom }.forEach { renderSchemeRow(layout, selected, it) }
        AppUi.section(layout, "导入方案")
        AppUi.secondaryPair(layout, "导入方案文件", {
            // Any MIME type is accepted; the content is judged by the import parsing in
            // onActivityResult.
            runCatching { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 101) }.onFailure(::error)
        }, "粘贴方案内容", { pasteImport() })
    }

    /**
     * Redraws only the keymap container on a tab change, not the detail page around it.
     */
    private fun renderDisplay(layout: LinearLayout, item: DoublePinyinSchemes.Item) {
        layout.removeAllViews()
        AppUi.segmented(layout, sections, keymapSection) { keymapSection = it; renderDisplay(layout, item) }
        keymap(layout, item.scheme, keymapSection)
    }

    private fun renderSchemeRow(layout: LinearLayout, selected: DoublePinyinSchemes.Item, item: DoublePinyinSchemes.Item) {
        // The row subtitle uses the examples from validate and shows the 中国 code in upper case.
        val example = DoublePinyinSchemes.validate(item.scheme).getJSONObject("examples").getString("中国").uppercase()
        val isSelected = item.id == selected.id
        AppUi.row(layout, item.name, if (isSelected) "正在使用 · 中国 $example" else "中国 $example",
            if (isSelected) "check" else "double_pinyin") { detail = item.id; showKeymap = false; render() }
    }

    private fun examples(layout: LinearLayout, scheme: JSONObject) {
        val examples = DoublePinyinSchemes.validate(scheme).getJSONObject("examples")
        layout.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(AppUi.text(context, "中国", 20f), LinearLayout.LayoutParams(0, -2, 1f))
            addView(AppUi.text(context, "zhōng guó", 12f, true))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        val code = DoublePinyinCodeView(this)
        // Height follows font size: at fontScale 1.3 it is 54 × 1.3 = 70.2, so 70 dp.
        layout.addView(code, LinearLayout.LayoutParams(-1, dp((54 * resources.configuration.fontScale).toInt())))
        code.show(examples.getString("中国"))
        // Shows the code again after the first layout pass, but only while the view is on screen.
        code.post { if (code.isShown) code.show(examples.getString("中国")) }
        layout.addView(AppUi.text(this, "双拼  ·  ${examples.getString("双拼").uppercase()}", 12f, true).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
    }

    private fun keymap(layout: LinearLayout, scheme: JSONObject, key: String) {
        val values = scheme.getJSONObject(key); val entries = values.keys().asSequence().sorted().toList()
        if (entries.isEmpty()) AppUi.label(layout, "未设置音节覆盖", 13f, true)
        // Three columns when text is at most 1.15× and the screen is at least 360 dp wide,
        // otherwise two.
        val columns = if (resources.configuration.fontScale <= 1.15f && resources.configuration.screenWidthDp >= 360) 3 else 2
        // For example, 23 entries in 3 columns give 8 rows. The last row holds 2 caps plus an
        // empty cell with no background, so all cells keep equal width.
        entries.chunked(columns).forEach { row ->
            layout.addView(LinearLayout(this).apply {
                repeat(columns) { index ->
                    val cap = AppUi.column(this@DoublePinyinActivity).apply {
                        setPadding(dp(10), dp(12), dp(10), dp(12))
                        if (index < row.size) background = AppUi.surface(context)
                    }
                    if (index < row.size) {
                        val syllable = row[index]
                        cap.addView(AppUi.text(this@DoublePinyinActivity, if (syllable == "v") "ü (v)" else syllable, 12f, true).apply { gravity = Gravity.CENTER })
                        cap.addView(AppUi.text(this@DoublePinyinActivity, values.getString(syllable).uppercase(), 20f)
                            .apply { gravity = Gravity.CENTER; setTextColor(AppUi.colors(context).accent); setPadding(0, dp(6), 0, 0); isAccessibilityHeading = false })
                        // One description for the whole cap; its children are hidden from accessibility
                        cap.contentDescription = "$syllable，按键 ${values.getString(syllable).uppercase()}"
                        cap.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                        for (index in 0 until cap.childCount) cap.getChildAt(index).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }
                    // Cells share the width by weight, and each cell after the first gets an 8 dp
                    // start gap.
                    addView(cap, LinearLayout.LayoutParams(0, -2, 1f).apply { if (index > 0) marginStart = dp(8) })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
    }

    /**
     * Handle of the running file import or export; a newer picker result replaces it, and
     * onDestroy closes it.
     */
    private var fileTransfer: AutoCloseable? = null

    /**
     * Builds the editor: name field, tab switcher, then either the free-text override box or one
     * code input per syllable, plus footer actions. Each input is registered so capture() can read
     * it back.
     */
    private fun editor(layout: LinearLayout, footer: LinearLayout) {
        val card = AppUi.card(layout, 18)
        card.addView(AppUi.text(this, "方案名称", 12f, true))
        val working = draft!!; nameField = field(working.getString("name"), "方案名称").apply { isSingleLine = true; textSize = 18f }
        card.addView(nameField, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        // capture() must run before section changes, or edits in the tab being left are lost when
        // render() rebuilds the inputs.
        AppUi.segmented(layout, sections, section) { capture(); section = it; render() }
        AppUi.label(layout, when (section) { "overrides" -> "完整音节 = 两个按键"
            "zero_initials" -> "每个音节，两个按键"; else -> "每个拼音，一个按键" }, 13f, true)
        if (section == "overrides") {
            overrideField = field(working.optString("_overrideDraft"), "音节覆盖").apply {
                hint = "hao=hz\n每行一个，留空不覆盖"; minLines = 5; gravity = Gravity.TOP
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            layout.addView(overrideField, LinearLayout.LayoutParams(-1, -2))
        } else {
            // The syllables come from the draft's section object in sorted order; only their codes
            // are editable.
            working.getJSONObject(section).keys().asSequence().sorted().forEach { syllable ->
                layout.addView(LinearLayout(this).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(8), dp(8), dp(8))
                    background = AppUi.surface(context)
                    addView(AppUi.text(context, if (syllable == "v") "ü (v)" else syllable, 17f), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(AppUi.icon(context, "arrow", 16, AppUi.colors(context).muted), LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(14) })
                    val code = field(working.getJSONObject(section).getString(syllable), "${when (section) { "initials" -> "声母"
                        "finals" -> "韵母"; else -> "零声母" }} $syllable 编码").apply { isSingleLine = true
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        // Initials and finals take one key each, and zero-initial syllables take
                        // two.
                        filters = arrayOf(InputFilter.LengthFilter(if (section == "zero_initials") 2 else 1))
                        gravity = Gravity.CENTER; textSize = 18f; setSelectAllOnFocus(true) }
                    addView(code, LinearLayout.LayoutParams(dp(92), -2))
                    fields[syllable] = code
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
            }
        }
        formError = AppUi.text(this, "", 12f, true).apply {
            setTextColor(AppUi.colors(context).danger); visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        footer.addView(formError, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
        val actions = LinearLayout(this)
        footer.addView(actions, LinearLayout.LayoutParams(-1, -2))
        fun action(text: String, primary: Boolean, click: () -> Unit) = Button(this).apply {
            // Each click first hides the previous error; exceptions from the action are shown in
            // formError.
            this.text = text; AppUi.styleButton(this, primary); UiStyle.onClick(this) { runCatching { formError?.visibility = View.GONE; click() }.onFailure(::error) }
        }.let { button -> actions.addView(button, LinearLayout.LayoutParams(0, -2, 1f).apply { if (primary) marginStart = dp(10) }) }
        // Validates a copy and previews its examples without saving; a validation failure is shown
        // in formError.
        action("检查方案", false) {
            val valid = validatedDraft()
            val preview = AppUi.column(this, 20).apply { examples(this, valid) }
            AlertDialog.Builder(this).setTitle("方案可用").setView(preview)
                .setPositiveButton("继续编辑") { d, w -> UiStyle.dialogTap(d, w) }.show().also(UiStyle::dialogFeedback)
        }
        action("保存并使用", true) {
            val valid = validatedDraft()
            // editId is read on the main thread before the background save. On success the screen
            // moves to the saved scheme's detail page.
            val id = editId
            save({ DoublePinyinSchemes.save(this, id, valid) }) { saved ->
                detail = saved.id; draft = null; render()
            }
        }
    }

    private fun field(value: String, description: String) = EditText(this).apply {
        // With isSaveEnabled off, the platform restores no text on recreation; values always come
        // from draft.
        setText(value); contentDescription = description; isSaveEnabled = false; AppUi.field(this)
    }

    /**
     * Writes the trimmed name and trimmed codes (current section only) into draft, plus the
     * untrimmed override text; does nothing outside the editor.
     */
    private fun capture() {
        draft?.let { working ->
            nameField?.let { working.put("name", it.text.toString().trim()) }
            fields.forEach { (syllable, edit) -> working.getJSONObject(section).put(syllable, edit.text.toString().trim()) }
            overrideField?.let { working.put("_overrideDraft", it.text.toString()) }
        }
    }

    private fun validatedDraft(): JSONObject {
        // Works on a deep copy, so parsing overrides never alters the draft being edited.
        capture(); val working = draft!! ; val candidate = JSONObject(working.toString())
        val overrides = JSONObject(); candidate.optString("_overrideDraft").lineSequence().filter { it.isNotBlank() }.forEach { line ->
            val parts = line.trim().split(Regex("\\s*=\\s*|\\s+"), limit = 2)
            // A line without a value, with an empty key or with a repeated key rejects the whole
            // draft and shows a format hint.
            require(parts.size == 2 && parts[0].isNotBlank() && !overrides.has(parts[0])) { "音节覆盖每行写一次：hao=hz" }
            overrides.put(parts[0], parts[1].trim())
        }
        candidate.remove("_overrideDraft"); candidate.put("overrides", overrides)
        return DoublePinyinSchemes.validate(candidate).getJSONObject("scheme")
    }

    /**
     * Opens the editor on a deep copy of item's scheme. A copy gets editId null and a name cut to
     * 32 characters plus a suffix.
     */
    private fun begin(item: DoublePinyinSchemes.Item, copy: Boolean) {
        editId = if (copy) null else item.id; draft = JSONObject(item.scheme.toString())
        if (copy) draft!!.put("name", (item.name.take(32) + "副本"))
        // Old editor scroll positions are dropped, so a new draft starts each tab at the top.
        positions.keys.filter { it.startsWith("draft:") }.forEach { positions.remove(it) }
        val overrides = item.scheme.getJSONObject("overrides")
        // Overrides become sorted key=value lines, the format validatedDraft() parses back.
        draft!!.put("_overrideDraft", overrides.keys().asSequence().sorted().joinToString("\n") { "$it=${overrides.getString(it)}" })
        section = "initials"; render()
    }

    /**
     * Shows a paste dialog. The positive button's listener is set after show, so a failed parse
     * keeps the dialog open and shows the error beneath the input.
     */
    fun pasteImport() {
        val layout = AppUi.column(this, 20); val input = field("", "待导入方案内容").apply { hint = "粘贴导出的 JSON 内容"; minLines = 5; maxLines = 8; gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS }
        val errorLabel = AppUi.text(this, "", 12f, true).apply { setTextColor(AppUi.colors(context).danger); visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        layout.addView(input, LinearLayout.LayoutParams(-1, -2)); layout.addView(errorLabel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        val dialog = AlertDialog.Builder(this).setTitle("导入方案")
            .setView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(layout) })
            .setNegativeButton("取消") { d, w -> UiStyle.dialogTap(d, w) }
            .setPositiveButton("预览", null).create()
        dialog.setOnShowListener {
            UiStyle.dialogFeedback(dialog)
            UiStyle.onClick(dialog.getButton(AlertDialog.BUTTON_POSITIVE)) {
                // Kotlin's toByteArray encodes as UTF-8, so pasted text takes the same importBytes
                // path as a file.
                runCatching { DoublePinyinSchemes.importBytes(input.text.toString().toByteArray()) }.onSuccess {
                    dialog.dismiss(); previewImport(it)
                }.onFailure { errorLabel.text = message(it); errorLabel.visibility = View.VISIBLE }
            }
        }
        dialog.show()
    }

    private fun previewImport(scheme: JSONObject) {
        val layout = AppUi.column(this, 20).apply { examples(this, scheme); AppUi.label(this, "保存为新方案，原方案保留。", 12f, true) }
        AlertDialog.Builder(this).setTitle("导入“${scheme.getString("name")}”？").setView(layout)
            .setNegativeButton("取消") { d, w -> UiStyle.dialogTap(d, w) }
            .setPositiveButton("导入并使用") { d, w ->
                UiStyle.dialogTap(d, w)
                // Saves with a null id, as a new scheme, then opens its detail page.
                save({ DoublePinyinSchemes.save(this, null, scheme) }) { saved ->
                    detail = saved.id; draft = null; render()
                }
            }.show().also(UiStyle::dialogFeedback)
    }

    /**
     * Tab keys and labels shared by the editor and keymap view; the keys are also section names in
     * the scheme JSON.
     */
    private val sections = listOf("initials" to "声母键", "finals" to "韵母键", "zero_initials" to "零声母", "overrides" to "音节覆盖")
    private var pendingExport: ByteArray? = null
    @Deprecated("Platform document picker callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The bytes are taken before pendingExport is cleared for 102, so it is cleared even when
        // the picker is cancelled.
        val exportBytes = pendingExport; if (requestCode == 102) pendingExport = null
        if (resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            // A new result closes any transfer still running from an earlier one.
            fileTransfer?.close()
            // Import returns the parsed scheme and export returns null, which done uses to choose
            // between the preview and a toast.
            fileTransfer = BackgroundWork.run(BackgroundWork.Resource.TRANSFER, { !isFinishing && !isDestroyed }, action = {
                if (requestCode == 101) contentResolver.openInputStream(uri)?.use(DoublePinyinSchemes::read)?.let(DoublePinyinSchemes::importBytes)
                    ?: error("无法读取方案文件")
                else {
                    // wt opens the document with truncation, so a shorter export leaves no old
                    // bytes behind.
                    require(exportBytes != null); contentResolver.openOutputStream(uri, "wt")?.use { it.write(exportBytes) }
                        ?: error("无法写入方案文件"); null
                }
            }, done = { result ->
                fileTransfer = null
                result.onSuccess { it?.let(::previewImport) ?: Toast.makeText(this, "方案文件已导出", Toast.LENGTH_SHORT).show() }
                    .onFailure(::error)
            })
        }
    }
}
