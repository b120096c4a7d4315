/*
 * Applies a finished draft to the service, but only while draftCurrent still holds for its
 * request.
 */
package st.clest.ime

import org.json.JSONObject

internal class DraftAction(
    private val service: ClestImeService,
    private val request: EditIntent.Draft,
    private val state: JSONObject?,
) : suspend () -> Boolean {
    // Returns whether the draft was still current.
    override suspend fun invoke(): Boolean {
        if (!service.draftCurrent(request)) return false
        // A null state leaves the draft and anchor untouched and only reports that the draft was
        // current.
        if (state != null) {
            service.draft = null
            // Restoring sets the anchor back to the original one and also saves it as the saved
            // anchor.
            if (request.restore) {
                service.setAnchor(request.original)
                service.savedAnchor = request.original
            }
            service.displaySnapshot(state, request.session)
        }
        return true
    }
}
