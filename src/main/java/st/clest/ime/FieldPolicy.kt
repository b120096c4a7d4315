/*
 * Derives per-field privacy rules from an editor's input type and IME options, marking password
 * fields and turning off learning and cloud use for them and for fields that opt out of
 * personalized learning.
 */
package st.clest.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo

data class FieldPolicy(val password: Boolean, val learn: Boolean, val cloud: Boolean) {
    companion object {
        fun from(inputType: Int, imeOptions: Int): FieldPolicy {
            val klass = inputType and InputType.TYPE_MASK_CLASS
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            // Only text and number classes can count as passwords. A text field with the web
            // password variation is one, while a plain email field is not.
            val password = (klass == InputType.TYPE_CLASS_TEXT && variation in listOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            )) || (klass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            // A field with the no-personalized-learning flag loses learning and cloud use even
            // when it is not a password.
            val restricted = password || (imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0)
            return FieldPolicy(password, !restricted, !restricted)
        }
    }
}
