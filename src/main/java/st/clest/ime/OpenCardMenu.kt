/*
 * Shows a menu of learned candidates for the current composition only if the card is still
 * current, the box is attached, the service is not sensitive and the payload session matches the
 * snapshot. If the editor anchor has moved, the composition is invalidated instead. A choice
 * repeats these checks inside uiEdit, then dismisses the menu and selects the candidate by id.
 */
package st.clest.ime

import android.widget.LinearLayout
import org.json.JSONObject

internal suspend fun openCardMenu(box: LinearLayout, service: ClestImeService, boundSession: Long, boundHost: EditorAnchor, revision: Long, payload: JSONObject) {
    if (!isOpenCardCurrent(boundSession, service, revision) || !box.isAttachedToWindow || service.sensitive) return
    if (payload.optLong("session") != service.snapshot.optLong("session")) return
    val currentHost = service.readAnchor(boundSession)
    if (currentHost != boundHost) { service.invalidateComposition(); return }
    // The gate lambda repeats the currency and sensitivity checks so the menu can test them again
    // later.
    val menuView = LearnedCandidateMenu.create(
        service,
        payload.getJSONArray("candidates"),
        service.snapshot.getString("raw"),
        { isOpenCardCurrent(boundSession, service, revision) && !service.sensitive },
        { service.root.dismissCandidateMenu() },
        { choice ->
            service.uiEdit { chooseLearnedCandidate(service, boundSession, boundHost, choice, revision) }
        },
    )
    service.root.showCandidateMenu(menuView)
}

private suspend fun chooseLearnedCandidate(
    service: ClestImeService,
    boundSession: Long,
    boundHost: EditorAnchor,
    choice: JSONObject,
    revision: Long,
) {
    if (!isOpenCardCurrent(boundSession, service, revision)) return
    if (service.readAnchor(boundSession) != boundHost) {
        service.invalidateComposition()
    } else {
        service.root.dismissCandidateMenu()
        service.selectCandidate(choice.getString("id"), anchor = boundHost)
    }
}
