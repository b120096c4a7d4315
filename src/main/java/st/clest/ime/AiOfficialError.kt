/*
 * Turns a service error code into an exception whose message is the matching user-facing Chinese
 * text, while the raw code stays available through code.
 */
package st.clest.ime

/**
 * Several codes share one message, and any unlisted code falls back to a generic request-failed
 * message.
 */
internal class AiOfficialError(val code: String) : Exception(
    when (code) {
        "service_busy" -> "服务繁忙，请稍后再试"
        "incomplete" -> "生成未完整结束，已收到的文字可复制"
        "daily_quota_exhausted" -> "今日免费次数已用完，可等待刷新或使用自己的服务"
        "monthly_quota_exhausted" -> "本月免费次数已用完，可等待刷新或使用自己的服务"
        "official_budget_exhausted" -> "官方免费服务额度暂时用完，请稍后再试或使用自己的服务"
        "consent_required" -> "服务说明已更新，请检查服务状态后重新开启"
        "credential_revoked", "credential_expired" -> "请重新连接 app.example AI"
        "input_too_long", "text_too_long", "prompt_too_long" -> "文字或指令超出官方服务限制，请缩小范围"
        "request_not_found" -> "未找到上次生成记录"
        "request_conflict" -> "请求与已有记录不一致，请返回后重新操作"
        "request_in_progress" -> "上次生成仍在处理中，请先查询状态"
        "rate_limited" -> "操作太频繁，请稍后再试"
        "cancelled" -> "生成已取消"
        "unknown" -> "生成状态待确认，请查询上次生成状态"
        "service_unavailable" -> "app.example AI 暂不可用，请稍后再试或使用自己的服务"
        else -> "app.example AI 请求失败，请稍后再试"
    }
)
