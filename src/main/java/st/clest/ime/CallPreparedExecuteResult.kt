/*
 * Runs one prepared operation on a non-null InputConnection through HostTransactions.onConnection
 * and passes it a liveness check built from the session, scope and permission callback. The permit
 * and reservation are closed after that call returns or throws.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection

internal class CallPreparedExecuteResult(
    private val operation: (Any?) -> Any?,
    private val connection: InputConnection,
    private val scope: HostTransactions.Scope,
    private val transactions: HostTransactions,
    private val permit: RelativePermit,
    private val reservation: AutoCloseable,
    private val session: Long,
    private val permitted: () -> Boolean,
) {
    suspend fun invokeSuspend(): Any? {
        try {
            return transactions.onConnection(connection, scope, {
                // This is evaluated anew on each call. It is true only when callPrepared$live
                // accepts the scope, session and callback and the transactions still own this
                // permit in the scope. The && skips owns once the first test fails.
                stillLive(transactions, permit, scope, session, permitted)
            }, operation)
        } finally {
            // The permit and the reservation are released whether or not the operation succeeded.
            permit.close()
            reservation.close()
        }
    }

    companion object {
        private fun stillLive(transactions: HostTransactions, permit: RelativePermit, scope: HostTransactions.Scope, session: Long, permitted: () -> Boolean): Boolean =
            HostTransactions.`callPrepared$live`(transactions, scope, session, permitted) && transactions.owns(permit, scope)
    }
}
