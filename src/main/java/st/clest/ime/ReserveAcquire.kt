package st.clest.ime

// Suspend block that acquires the permit for the given session in this scope.
internal fun HostTransactions.Scope.reserveBlock(
    transactions: HostTransactions,
    session: Long,
    live: () -> Boolean
): suspend () -> RelativePermit = { reserveAcquire(transactions, session, live) }

/**
 * Private, so acquisition in this scope happens only when the lambda from reserveBlock is invoked.
 */
private suspend fun HostTransactions.Scope.reserveAcquire(
    transactions: HostTransactions,
    session: Long,
    live: () -> Boolean
): RelativePermit = transactions.acquireHere(session, live)
