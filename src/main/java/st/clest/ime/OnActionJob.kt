package st.clest.ime

/**
 * Forwards the action, tone and touch position unchanged.
 */
internal suspend fun ClestImeService.onActionJob(name: String, data: String?, tone: Int, x: Float, y: Float) {
    performAction(name, data, tone, x, y)
}
