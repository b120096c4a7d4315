/*
 * Exposes a candidate query's current() check as a suspend Boolean callable.
 */
package st.clest.ime

internal class CandidateQueryCurrentAction(private val query: EditIntent.CandidateQuery) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = query.current()
}
