/*
 * Exposes the host's current InputConnection, which may be null, as a no-argument function.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection

internal class ActiveConnectionRef(private val receiver: HostTransactions) : () -> InputConnection? {
    override fun invoke() = receiver.activeConnection()
}
