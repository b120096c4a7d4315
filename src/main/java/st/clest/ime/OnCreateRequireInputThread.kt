package st.clest.ime

private class OnCreateRequireInputThread(
    private val service: ClestImeService,
) : () -> Unit {
    /**
     * Each call forwards straight to service.requireInputThread, adding no logic.
     */
    override fun invoke() {
        service.requireInputThread()
    }
}
