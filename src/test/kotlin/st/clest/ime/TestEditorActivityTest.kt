/*
 * Checks the practice editor: the first field has focus, the second ends with a Done action, and
 * password and email fields exist. The first field's input connection returns its text until
 * extractionUnavailable is set, after which getExtractedText gives null.
 */
package st.clest.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestEditorActivityTest {
    @Test
    fun fieldsAndWithheldExtractedText() {
        val activity = Robolectric.buildActivity(TestEditorActivity::class.java).setup().get()
        assertTrue(activity.first.hasFocus())
        assertEquals(EditorInfo.IME_ACTION_DONE, activity.second.imeOptions)
        val password = activity.findViewById<EditText>(R.id.practice_password)!!
        // Masking with TYPE_MASK_VARIATION compares only the variation bits, whatever class bits
        // are set.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType and InputType.TYPE_MASK_VARIATION)
        assertNotNull(activity.findViewById<EditText>(R.id.practice_email))
        activity.first.setText("你好")
        val connection = activity.first.onCreateInputConnection(EditorInfo())!!
        assertEquals("你好", connection.getExtractedText(ExtractedTextRequest(), 0).text.toString())
        activity.extractionUnavailable = true
        // The same connection made before the flag was set now returns null, so the flag takes
        // effect without a new connection.
        assertNull(connection.getExtractedText(ExtractedTextRequest(), 0))
    }
}
