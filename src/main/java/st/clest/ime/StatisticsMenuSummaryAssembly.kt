/*
 * Maps consent, error, loading and recording state into a StatisticsMenuSummary for the menu
 * entry.
 */
package st.clest.ime

import java.time.LocalDate

/**
 * Convert local state into menu wording. Non-numeric states are disclosed by
 * status and detail text. 把本地状态转换成菜单措辞。非数字状态只通过状态及详细描述文案呈现。
 */
fun StatisticsMenuSummary.Companion.from(
    state: InputStatistics.State?,
    recording: Boolean,
    consented: Boolean,
    error: String?,
    active: Boolean = true,
    date: String = LocalDate.now().toString(),
): StatisticsMenuSummary {
    // Checked in this order, so missing consent wins over an error, and an error wins over a state
    // that is still loading.
    if (!consented) return StatisticsMenuSummary(
        status = "待开启",
        message = "开启后，记录每一天",
    )
    if (error != null) return StatisticsMenuSummary(
        status = "暂不可用",
        message = "点按查看并重试",
    )
    if (state == null) return StatisticsMenuSummary(
        status = "读取中",
        message = "正在读取输入记录…",
    )
    val day = state.days[date]
    // A day with no entry still shows 0 when coverage says recording was on; otherwise today stays
    // null and the description reads "今日尚未记录".
    val today = if (day != null || state.coverageLabel(date) in setOf("部分记录", "已开启统计")) {
        day?.count("source.manual") ?: 0L
    } else {
        null
    }
    // A peak is reported only when its timestamp is positive, which means a full minute was
    // recorded.
    val peak = day?.takeIf { it.peakAt > 0L }?.peak
    val total = state.total("source.manual")
    val statusText = when {
        !active -> "已停用"
        !recording -> "已暂停"
        else -> ""
    }
    return StatisticsMenuSummary(
        today = today,
        peak = peak,
        total = total,
        status = statusText,
    )
}
