/*
 * Holds a controller, a token, a reference, the label and detail views, a command and three
 * buttons, and hands them with its two call arguments to a generateVerified handler on
 * ClipboardController, returning whatever that handler returns.
 */
package st.clest.ime

import android.widget.Button
import android.widget.TextView
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

// Forwards the two string results to the captured generateVerified callback.
class ClipboardControllerExternalSyntheticLambda50(val controller: ClipboardController, val token: Long, val reference: Ref.ObjectRef<*>, val label: TextView, val command: AiCommand, val button: Button, val secondButton: Button, val detail: TextView, val thirdButton: Button) : Function2<Any?, Any?, Any?> {

    /**
     * Both arguments are cast to String, so a null or non-string argument throws before the
     * handler runs.
     */
    override fun invoke(p0: Any?, p1: Any?): Any = ClipboardController.`generateVerified$lambda$242`(controller, token, reference, label, command, button, secondButton, detail, thirdButton, p0 as String, p1 as String)
}
