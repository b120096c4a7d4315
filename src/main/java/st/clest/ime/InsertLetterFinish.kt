/*
 * Times input_raw_publish from bufStart for buffered letters and reports composition_replaced
 * teaching for direct ones.
 */
package st.clest.ime

internal suspend fun InputExecution.insertLetterFinish(fromBuffer: Boolean, bufStart: Long, direct: Boolean, id: Long, teaching: String) { if (fromBuffer) InteractionMetrics.elapsed("input_raw_publish", bufStart); if (direct) teaching(id, teaching, "composition_replaced") }
