/*
 * Builds the HostAdapter by returning a HostTransactions instance.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection

internal object HostAdapters {
    /**
     * connection and epoch are passed as functions rather than values, and coordinator defaults to
     * ui, so one lane serves both unless another is given.
     */
    fun create(
        connection: () -> InputConnection?,
        epoch: () -> Long,
        ui: ReplyLane,
        coordinator: ReplyLane = ui,
    ): HostAdapter =
        HostTransactions(connection, epoch, ui, coordinator)
}
