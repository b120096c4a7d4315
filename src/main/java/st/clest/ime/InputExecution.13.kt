package st.clest.ime

import java.util.concurrent.CancellationException
import st.clest.interaction.InteractionOwner

internal class InputExecution internal constructor(
    private val commands: CommandExecutor<Submission>,
    internal val presentation: InputPresentationPort,
    internal val hostPort: InputHostPort,
) {
    private var relativeWrites: RelativeWrites? = null
    /**
     * Read in relativeEffect without requireInputThread, so it is volatile.
     */
    @Volatile
    private var stoppedWrites: StoppedWrites? = null

    private suspend fun <T> relativeEffect(
        session: Long,
        receipt: InteractionOwner.Receipt?,
        binding: RelativeBinding?,
        next: suspend (RelativeWrites?) -> T,
    ): T {
        // Writes of a stopped session are refused up to its last issued command.
        val stopped = stoppedWrites
        if (receipt != null && stopped != null && stopped.session == session &&
            receipt.id() <= stopped.through
        ) throw CancellationException()
        // Without a receipt, or while the host is composing, no relative series is used.
        if (receipt == null || hostComposition != null) return next(null)
        val writes = retainRelative(session, binding)
        receipt.allowIndependent()
        return try { next(writes) } finally { releaseRelative(writes) }
    }

    private fun retainRelative(session: Long, binding: RelativeBinding?): RelativeWrites {
        requireInputThread()
        val current = relativeWrites?.takeIf { it.session == session }
        // A series is shared by nested effects of the same session, and pending counts its users.
        if (current != null) return current.also { it.pending++ }
        return RelativeWrites(
            session = session,
            pipeline = binding != null && !sensitive && hostPort.readable &&
                !hostPort.recording,
            released = {
                stoppedWrites = StoppedWrites(session, commands.lastIssued())
            },
        ).also { relativeWrites = it; it.pending++ }
    }

    /**
     * Clears the slot only if it still holds this series, so a newer series for another session is
     * left in place.
     */
    private fun releaseRelative(writes: RelativeWrites) {
        requireInputThread()
        writes.pending--
        if (writes.pending == 0 && relativeWrites === writes) relativeWrites = null
    }

    private suspend fun relativeHostEdit(
        session: Long,
        series: RelativeWrites?,
        binding: RelativeBinding?,
        text: String,
        receipt: InteractionOwner.Receipt?,
        recordInput: Boolean,
        source: String?,
        allowed: () -> Boolean,
        accepted: (HostEdit) -> Unit,
        receive: suspend (HostEdit?) -> Unit,
    ) {
        if (binding != null && !binding.current()) throw CancellationException()
        // Counted before acquiring, so a failed acquire must undo it in the catch below.
        series?.let { it.awaitingFacts++ }
        val permit = try {
            if (binding != null && series != null) binding.acquire(series) else null
        } catch (failure: Exception) {
            series?.let { it.awaitingFacts-- }
            throw failure
        }
        var factsAccepted = false

        // Settles the awaited facts once, then hands the edit on.
        fun accept(edit: HostEdit) {
            requireInputThread()
            if (!factsAccepted) {
                factsAccepted = true
                series?.let { it.awaitingFacts-- }
            }
            accepted(edit)
        }

        try {
            if (binding != null && permit != null && binding.direct && series != null &&
                series.pipeline && !series.needsUiPreparation && !hostPort.recording
            ) {
                binding.edit(
                    permit,
                    series,
                    text,
                    receipt?.let {
                        {
                            it.allowIndependent()
                        }
                    },
                    ::accept,
                ) { edit ->
                    presentation.relativeResult(
                        session, edit, text, recordInput, InputEditKind.NORMAL, source,
                    )
                    receive(edit)
                }
            } else {
                // Once one edit takes the host route, needsUiPreparation stays set, so later edits
                // of this series also skip the direct path.
                series?.needsUiPreparation = true
                series?.acceptsOnOwner = true
                hostPort.relative(
                    session, text, series, binding, permit, recordInput, source,
                    allowed, ::accept, receive,
                )
            }
        } finally {
            // Each increment of awaitingFacts above is undone exactly once: by accept when a fact
            // arrives, or here if none arrived, including on cancellation.
            if (!factsAccepted) series?.let { it.awaitingFacts-- }
            permit?.close()
            // executionCompleted is reported only when a permit was actually acquired.
            if (permit != null) receipt?.executionCompleted()
        }
    }
}
