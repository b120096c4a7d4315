/*
 * Acts as a zero-argument function whose invocation calls showList on its receiver, which must be
 * a ClipboardController.
 */
package st.clest.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClipboardControllerBack1(receiver: Any?) : FunctionReferenceImpl(0, receiver, ClipboardController::class.java, "showList", "showList()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as ClipboardController).showList()
    }
}
