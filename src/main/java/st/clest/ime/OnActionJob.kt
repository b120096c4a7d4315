package st.clest.ime

/**
 * Forwards the action, target and touch position unchanged.
 */
internal suspend fun ClestImeService.onActionJob(name: String, data: String?, target: Int, x: Float, y: Float) {
    performAction(name, data, target, x, y)
}
