/*
 * Commits a literal typed while a composition may exist, once candidates are decoded. Without a
 * composition, the literal is sent as plain text. With one, the candidate covering the whole raw
 * input is committed with the literal as a suffix, or the command is refused with a notice when no
 * candidate covers it.
 */
package st.clest.ime

import org.json.JSONObject
import st.clest.interaction.InteractionOwner

internal suspend fun InputExecution.handleResolveLiteral(
    intent: EditIntent.ResolveLiteral,
    engine: Engine,
    id: Long,
    receipt: InteractionOwner.Receipt,
    port: RelativeBinding?,
    engineState: JSONObject,
) {
    // Re-checked because waiting for decoded candidates can take time.
    if (!intent.allowed()) return
    val raw = engineState.optString("raw")
    // No receipt is passed, so the literal runs without the relative write pipeline.
    if (!engineState.hasComposition()) {
        literalOnWorker(
            engine,
            id,
            intent.text,
            learnKeys = true,
            verified = intent.verified,
            done = { resolveLiteralNoop() },
            allow = intent.allowed,
        )
        return
    }
    // Example: raw "nihao" has length 5, so the chosen candidate is the first one whose end is 5.
    val candidates = engineState.optJSONArray("candidates")
    // The candidate that covers the whole raw input, if any
    val barrier = if (raw.isNotEmpty() && candidates != null) {
        (0 until candidates.length())
            .map { candidates.getJSONObject(it) }
            .firstOrNull { it.optInt("end") == raw.length }
    } else {
        null
    }
    // Raw input that no candidate fully covers cannot be committed together with the literal.
    if (raw.isNotEmpty() && barrier == null) {
        notice(id, "请先完成拼音、清除声调或按回车原样上屏")
        return
    }
    // The anchor is read only while the session is current and visible; otherwise the commit runs
    // without one.
    val base = if (id != epoch || !visible) null else hostPort.readAnchor(id)
    // publicationDependent keeps the receipt from being released when the host merely queues the
    // commit.
    commitOnWorker(
        e = engine,
        id = id,
        expectedRevision = engineState.optLong("revision"),
        expected = base,
        candidate = barrier?.getString("id"),
        suffix = intent.text,
        onVerified = intent.verified,
        allowed = intent.allowed,
        receipt = receipt,
        port = port,
        publicationDependent = true,
    )
}
