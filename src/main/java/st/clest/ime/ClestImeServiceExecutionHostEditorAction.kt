package st.clest.ime

internal suspend fun ClestImeService.executionHostEditorAction(epoch: Long, action: Int) {
    // Actions for a stale epoch or hidden view are dropped silently.
    if (epoch == this.epoch && visible) transport.performEditorAction(epoch, action)
}
