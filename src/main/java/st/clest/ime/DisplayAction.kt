/*
 * Captures the arguments of one displaySnapshot call and replays them unchanged, including the
 * optional after callback, when the suspend callable runs.
 */
package st.clest.ime

import org.json.JSONObject

internal class DisplayAction(
    private val service: ClestImeService,
    private val state: JSONObject,
    private val epoch: Long,
    private val started: Long,
    private val continueCandidates: Boolean,
    private val after: (suspend () -> Unit)?,
) : suspend () -> Unit {
    override suspend fun invoke() = service.displaySnapshot(state, epoch, started, continueCandidates, after)
}
