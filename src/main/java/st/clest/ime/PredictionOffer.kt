/*
 * Pairs a string token with the candidate items offered for it.
 */
package st.clest.ime

data class PredictionOffer(
    val token: String,
    val items: List<String>
)
