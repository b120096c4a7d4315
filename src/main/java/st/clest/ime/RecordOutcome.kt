package st.clest.ime

/** Hands the reported outcome to the caller's store. */
private fun recordOutcome(outcome: EditOutcome, store: (EditOutcome) -> Unit) { store(outcome) }
