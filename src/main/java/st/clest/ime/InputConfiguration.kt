/*
 * Holds the pinyin mode flags and a scheme string that apply parses as JSON.
 */
package st.clest.ime

data class InputConfiguration(
    val doublePinyin: Boolean,
    val fullPinyin: Boolean,
    val scheme: String
)
