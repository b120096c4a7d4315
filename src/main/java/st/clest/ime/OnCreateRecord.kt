/*
 * Wraps repository.record as a function that takes one input history change.
 */
package st.clest.ime

internal class OnCreateRecord(private val repository: InputHistoryRepository) : (InputHistoryStore.Change) -> Unit {
    override fun invoke(change: InputHistoryStore.Change) {
        repository.record(change)
    }
}
