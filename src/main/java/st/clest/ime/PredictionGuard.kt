/*
 * Bundles the counters, selection and personal stamp into one value that can be compared through
 * data-class equality.
 */
package st.clest.ime

data class PredictionGuard(
    val epoch: Long,
    val session: Long,
    val revision: Long,
    val activation: Long,
    val selection: Long,
    val personalStamp: String
)
