/*
 * Holds the menu statistics values and turns them into the entry's spoken description and compact
 * count text.
 */
package st.clest.ime

import java.text.NumberFormat

/**
 * Immutable snapshot for the menu statistics entry: three counts plus status
 * and detail wording. 菜单统计入口的不可变快照：三个计数，以及状态和详细描述。
 */
data class StatisticsMenuSummary(
    val today: Long? = null,
    val peak: Long? = null,
    val total: Long? = null,
    val status: String = "",
    val message: String? = null,
) {
    /**
     * With a detail message, only status and detail are shown. Otherwise missing counts get
     * fallback wording instead of numbers, and empty parts such as a blank status are dropped
     * before joining with "，".
     */
    val description: String
        get() {
            message?.let { detail ->
                return "$status，$detail，打开完整统计"
            }
            val format = NumberFormat.getIntegerInstance()
            val peakText = peak?.let {
                "今日最快一分钟手动上屏 ${format.format(it)} 字符"
            } ?: "今日暂无完整一分钟纪录"
            val todayText = today?.let {
                "今日手动输入 ${format.format(it)} 字符"
            } ?: "今日尚未记录"
            return listOf(
                status,
                todayText,
                peakText,
                "累计手动输入 ${total?.let { format.format(it) } ?: "—"} 字符",
                "打开完整统计",
            ).filter(String::isNotEmpty).joinToString("，")
        }

    companion object {
        /**
         * Formats a count compactly (万/亿). `null` is shown as a dash, never
         * as zero. 紧凑格式化计数；`null` 显示为破折号，绝不显示为 `0`。
         */
        fun compact(value: Long?): String = if (value == null) {
            "—"
        } else {
            // Picks the largest unit not exceeding the value; values below 10,000, including
            // negatives, take the plain formatter.
            val unit = when {
                value < 10_000L -> 1L
                value < 100_000_000L -> 10_000L
                else -> 100_000_000L
            }
            if (unit == 1L) {
                NumberFormat.getIntegerInstance().format(value)
            } else {
                val whole = value / unit
                // Keeps one truncated decimal: 12,345 gives whole 1 and tenth 2345 / 1000 = 2, so
                // "1.2万"; 19,999 gives "1.9万"; 10,000 gives tenth 0 and prints "1万".
                val tenth = value % unit / (unit / 10L)
                val fraction = if (tenth == 0L) "" else ".$tenth"
                "$whole$fraction${if (unit == 10_000L) "万" else "亿"}"
            }
        }
    }
}
