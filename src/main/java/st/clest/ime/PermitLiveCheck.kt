/*
 * Packages callPrepared$live as a no-argument Boolean function that captures transactions, scope,
 * session and permission callback, so the check can be re-run later.
 */
package st.clest.ime

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class PermitLiveCheck(
    private val transactions: HostTransactions,
    private val scope: HostTransactions.Scope,
    private val session: Long,
    private val permitted: () -> Boolean,
) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "live", "callPrepared\$live(Lst/clest/ime/HostTransactions;Lst/clest/ime/HostTransactions\$Scope;JLkotlin/jvm/functions/Function0;)Z", 0), Function0<Boolean> {
    /**
     * Unlike the check in CallPreparedExecuteResult, this one does not test permit ownership.
     */
    override fun invoke(): Boolean = HostTransactions.`callPrepared$live`(transactions, scope, session, permitted)
}
