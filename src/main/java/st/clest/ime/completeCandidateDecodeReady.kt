/*
 * Records time elapsed since a decode request started, under its stage plus "_ready".
 */
package st.clest.ime

internal suspend fun completeCandidateDecodeReady(request: InputExecution.DecodeRequest) =
    InteractionMetrics.elapsed("${request.stage}_ready", request.started)
