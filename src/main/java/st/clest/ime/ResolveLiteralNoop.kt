package st.clest.ime

/** Callback that does nothing. */
private suspend fun InputExecution.resolveLiteralNoop() {}
