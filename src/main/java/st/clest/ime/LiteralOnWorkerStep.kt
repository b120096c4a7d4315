package st.clest.ime

/** Runs the callbacks for a literal's host edit; an unverified edit that was attempted without a prior anchor still counts as committed. */
private suspend fun InputExecution.literalOnWorkerStep(edit: HostEdit, onVerified: suspend () -> Unit, onCommitted: suspend () -> Unit, id: Long) { if (edit.result.verified) { onVerified(); onCommitted() } else if (edit.before != null || !edit.result.attempted) { notice(id, edit.result.reason) } else { onCommitted() } }
