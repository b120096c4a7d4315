/*
 * Holds what one prepared call needs and, when resumed, passes all of it unchanged to
 * HostTransactions.callPrepared$execute with no logic of its own. The connection may be null here,
 * unlike in CallPreparedExecuteResult.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection

internal class CallPreparedResult(
    private val connection: InputConnection?,
    private val operation: (Any?) -> Any?,
    private val reserved: RelativePermit,
    private val scope: HostTransactions.Scope,
    private val permitted: () -> Boolean,
    private val executed: suspend (Any?) -> Any?,
    private val reservation: AutoCloseable,
    private val transactions: HostTransactions,
    private val session: Long,
    private val transport: HostTransactions.Channel,
) {
    suspend fun invokeSuspend(): Any? = HostTransactions.`callPrepared$execute`(reserved, transactions, scope, session, transport, executed, reservation, permitted, connection, operation)
}
