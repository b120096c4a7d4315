/*
 * Declares the editor operations used for input: selection checks and text edits run as suspend
 * calls, while publishing snapshots, candidate pages and notices are plain calls.
 */
package st.clest.ime

import org.json.JSONObject

internal interface LocalEditorPort {
    suspend fun isSelectedField(fieldId: Int): Boolean

    fun publish(
        snapshot: JSONObject,
        continuePartial: Boolean = false,
        continueFull: Boolean = false,
        syncSelection: Boolean = false
    )

    fun candidatePage(request: CandidatePages.Request, page: JSONObject?)

    fun notice(text: String)

    suspend fun complete(composing: Boolean)

    suspend fun literal(fieldId: Int, text: String, composing: Boolean, allowed: () -> Boolean)

    suspend fun acceptSelection(fieldId: Int, partial: Boolean, text: String): Boolean

    suspend fun deleteLocalText(fieldId: Int, count: Int)

    suspend fun restoreLocalHistory(fieldId: Int, forward: Boolean)
}
