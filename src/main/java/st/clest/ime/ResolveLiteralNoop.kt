package st.clest.ime

/** Callback that does nothing. */
internal suspend fun InputExecution.resolveLiteralNoop() {}
