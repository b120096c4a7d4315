/*
 * Adapts HostTransactions to a plain function type, so each invocation asks for its current active
 * connection, which may be null.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection

internal class ActiveConnectionReference(
    private val transactions: HostTransactions
) : () -> InputConnection? {
    override fun invoke(): InputConnection? = transactions.activeConnection()
}
