/*
 * Redisplays a learning snapshot only while the epoch and previous revision still match, so newer
 * edits win.
 */
package st.clest.ime

import org.json.JSONObject

internal suspend fun restoreLearningSnapshot(service: ClestImeService, epoch: Long, previous: Long, state: JSONObject) {
    if (service.dead || epoch != service.epoch || service.snapshot.optLong("revision") != previous) return
    service.displaySnapshot(state, epoch)
}
