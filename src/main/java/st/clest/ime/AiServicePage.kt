/*
 * Builds the settings UI for the built-in AI service. official() fills the main page with consent
 * status, quota figures, the quota update time, service actions and a footer enable button.
 * details() fills the detail page with the processing rules, limits and the privacy link. Both
 * read only the passed settings and availability JSON, and every action goes out through caller
 * callbacks. To show a new busy state, consent or quota, the caller must build the views again.
 */
package st.clest.ime

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object AiServicePage {
    /**
     * Consent and quota come from settings, and service rules and status from availability. While
     * busy is true, the refresh button, the status row and the enable button are disabled, and
     * their labels switch to waiting text.
     */
    fun official(
        box: LinearLayout,
        footer: LinearLayout,
        settings: AiSettings,
        availability: JSONObject?,
        busy: Boolean,
        check: () -> Unit,
        refresh: () -> Unit,
        enable: () -> Unit,
        details: () -> Unit,
    ) {
        val context = box.context
        val consented = settings.officialConsented()
        val group = AppUi.card(box, 22)
        group.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(AppUi.text(context, "ime.example AI", 23f), LinearLayout.LayoutParams(0, -2, 1f))
            addView(AppUi.text(context, if (consented) "已开启" else "未开启", 12f, true).apply {
                if (consented) setTextColor(AppUi.colors(context).accent)
                contentDescription = if (consented) "已开启 ime.example AI" else "ime.example AI 未开启"
            })
        })
        AppUi.label(group, "免注册 · 免费试用", 13f, true)
        AppUi.space(group, 22)
        val quota = settings.officialQuota()
        val rules = availability?.optJSONObject("rules")
        val quotaRow = LinearLayout(context)
        // With neither a quota snapshot nor server rules, no counts can be shown, so only a prompt
        // is added.
        if (quota == null && rules == null) {
            AppUi.label(group, if (consented) "额度待更新" else "从一条消息开始", 24f)
            AppUi.label(
                group,
                if (consented) "刷新后查看可用次数" else "翻译、润色，也能整理成待办。",
                13f,
                true,
            )
        } else {
            // Remaining quota when known, otherwise the advertised limits
            officialCount(
                context,
                quotaRow,
                if (quota != null) "今日可用 · 次" else "每日额度 · 次",
                (quota?.optInt("daily_remaining") ?: rules!!.optInt("daily")).toString(),
            )
            // rules!! is reached only when quota is null, and this branch then guarantees rules is
            // non-null. A missing key reads as 0 through optInt. For example, quota null and rules
            // {"daily":20} give the daily-limit label with value "20".
            officialCount(
                context,
                quotaRow,
                if (quota != null) "本月剩余 · 次" else "每月额度 · 次",
                (quota?.optInt("monthly_remaining") ?: rules!!.optInt("monthly")).toString(),
            )
            group.addView(quotaRow, LinearLayout.LayoutParams(-1, -2))
        }
        AppUi.space(group, 20)
        // A one-dp divider in the theme's line colour.
        group.addView(View(context).apply { setBackgroundColor(AppUi.colors(context).line) },
            LinearLayout.LayoutParams(-1, AppUi.dp(context, 1)))
        group.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                AppUi.text(
                    context,
                    quota?.let {
                        // The time is always shown in the Shanghai zone, whatever the device zone
                        // is. If observed_at is missing it reads as 0 ms and shows as "01-01
                        // 08:00". Without a quota snapshot, a fixed note about how uses are
                        // counted is shown instead.
                        SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).apply {
                            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
                        }.format(Date(it.optLong("observed_at"))) + " 更新 · 上海时间"
                    } ?: "成功生成计 1 次",
                    11f,
                    true,
                ),
                LinearLayout.LayoutParams(0, -2, 1f),
            )
            // Refresh is offered only after consent. Otherwise, 14dp top padding stands in for the
            // button.
            if (consented) {
                addView(Button(context).apply {
                    text = if (busy) "请稍候" else "刷新"
                    contentDescription = "刷新免费额度"
                    AppUi.styleButton(this, compact = true)
                    isEnabled = !busy
                    UiStyle.onClick(this) { refresh() }
                })
            } else setPadding(0, AppUi.dp(context, 14), 0, 0)
        }, LinearLayout.LayoutParams(-1, -2))
        AppUi.space(box, 6)
        val actions = AppUi.group(box)
        // The value is chosen in order: busy, then no availability (not checked), then the
        // "available" flag. The click handler also ignores taps while busy.
        AppUi.row(
            actions,
            "服务状态",
            value = if (busy) "正在连接…" else if (availability == null)
                "未检查" else if (availability.optBoolean("available")) "可用" else "暂未开放",
        ) { if (!busy) check() }
        // This assumes AppUi.row appends its row as the last child of actions.
        actions.getChildAt(actions.childCount - 1).isEnabled = !busy
        AppUi.row(actions, "额度与隐私") { details() }
        AppUi.label(box, "选择指令才发送文字，替换前先预览。", 12f, true)
        // Before consent, a null availability counts as unavailable and gets the quota-first
        // wording.
        if (!consented) {
            val next = AppUi.button(
                footer,
                if (busy) "正在连接…" else if (availability?.optBoolean("available") == true)
                    "开启 ime.example AI" else "查看额度并开启",
                true,
                enable,
            )
            next.isEnabled = !busy
        }
    }

    /**
     * The label and the large number merge into one accessibility node, and the children are
     * hidden from screen readers. The description keeps the label text before " ·". For example,
     * label "今日可用 · 次" with value "5" is read as "今日可用 5 次".
     */
    private fun officialCount(context: Context, parent: LinearLayout, label: String, value: String) {
        parent.addView(AppUi.column(context).apply {
            addView(AppUi.text(context, label, 12f, true))
            addView(AppUi.text(context, value, 38f).apply {
                letterSpacing = -0.035f
                isAccessibilityHeading = false
                setPadding(0, AppUi.dp(context, 8), 0, 0)
            })
            contentDescription = "${label.substringBefore(" ·")} $value 次"
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            for (i in 0 until childCount) getChildAt(i).importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(0, -2, 1f))
    }

    fun details(
        box: LinearLayout,
        availability: JSONObject?,
        privacy: (String) -> Unit,
    ) {
        AppUi.label(box, "文字如何处理", 20f)
        AppUi.label(
            box,
            "仅在你选择指令后，所选文字和指令才发送至 ime.example 及隐私说明中列出的模型服务商，用于生成结果。先预览，再由你确认替换。",
            14f,
            true,
        )
        AppUi.label(box, "安装凭证用于额度与防滥用，免注册不代表完全匿名。", 14f, true)
        AppUi.section(box, "免费额度")
        // The limits line appears only when the server sent a rules object, and missing fields
        // show as 0.
        availability?.optJSONObject("rules")?.also { rules ->
            AppUi.label(
                box,
                "每天 ${rules.optInt("daily")} 次 · 每月 ${rules.optInt("monthly")} 次\n单次最多 ${
                    rules.optInt("max_characters")
                } 字",
                16f,
            )
        }
        AppUi.label(
            box,
            "成功生成计 1 次，无论是否替换；按上海时间刷新，以服务端核对为准。",
            14f,
            true,
        )
        AppUi.label(box, "支持翻译、润色和自定义指令。", 14f, true)
        // Only an HTTPS link from the server replaces the built-in policy page
        val policy = availability?.optString("service_privacy_url")
            ?.takeIf { it.startsWith("https://") } ?: "https://ime.example/api/ai/privacy"
        // privacy receives either the server's HTTPS link or the built-in fallback.
        AppUi.styleButton(AppUi.button(box, "ime.example AI 隐私说明") { privacy(policy) }, compact = true)
    }
}
