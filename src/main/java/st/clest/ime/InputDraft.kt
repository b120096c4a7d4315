/*
 * Pairs a units string with a random UUID token fixed when the instance is created.
 */
package st.clest.ime

import java.util.UUID

class InputDraft(
    val units: String
) {
    val token: String = UUID.randomUUID().toString()
}
