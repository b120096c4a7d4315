/*
 * Wraps a HostTransactions receiver as a no-argument function; each invocation asks that receiver
 * for its active InputConnection at call time, which may be null.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ActiveConnectionReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, HostTransactions::class.java, "activeConnection", "activeConnection()Landroid/view/inputmethod/InputConnection;", 0), Function0<InputConnection?> {
    override fun invoke(): InputConnection? = (this.receiver as HostTransactions).activeConnection()
}
