/*
 * Delegates to the service's snapshot display, passing the after callback through for it to
 * handle.
 */
package st.clest.ime

import org.json.JSONObject

internal suspend fun runSnapshotDisplay(service: ClestImeService, state: JSONObject, epoch: Long, started: Long, continueCandidates: Boolean, after: suspend () -> Unit) {
    service.displaySnapshot(state, epoch, started, continueCandidates, after)
}
