/*
 * Performs the action for an accepted motion request, exposing the request's version through
 * reportingMotion only while performAction runs.
 */
package st.clest.ime

internal class AcceptedMotionAction(
    private val service: ClestImeService,
    private val latest: ClestImeService.MotionRequest,
    private val name: String,
    private val data: String?,
    private val x: Float,
    private val y: Float,
) {
    suspend operator fun invoke() {
        // The identity check keeps any newer pending request that replaced this one.
        if (service.pendingMotion === latest) service.pendingMotion = null
        service.reportingMotion = latest.version
        try {
            service.performAction(name = name, data = data, target = latest.target, x = x, y = y)
        } finally {
            service.reportingMotion = null
        }
    }
}
