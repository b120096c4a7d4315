/*
 * Holds one JSON result and delivers it to its candidate query when invoked as a suspend callable.
 */
package st.clest.ime

import org.json.JSONObject

internal class CandidateQueryResultAction(
    private val query: EditIntent.CandidateQuery,
    private val result: JSONObject,
) : suspend () -> Unit {
    override suspend fun invoke() = query.receive(result)
}
