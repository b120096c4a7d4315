/*
 * Pairs an engine with the stamps and configuration it was prepared with.
 */
package st.clest.ime

data class PreparedInputEngine(
    val engine: Engine,
    val resourceStamp: Long,
    val personalStamp: String,
    val configuration: InputConfiguration,
)
