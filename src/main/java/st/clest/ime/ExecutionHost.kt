/*
 * Implements InputHostPort by forwarding reads and edits to ClestImeService and passing the
 * caller's epoch along. state builds a session snapshot from service fields and turns any host
 * composition into a CompositionProof. Edits with a published callback capture their result in a
 * local variable through a setter lambda. published runs only if that setter fired.
 */
package st.clest.ime

/**
 * Adapter over the service. Every edit below runs through service.onPresentation with the
 * caller's epoch, and that call's result is returned. The published callbacks belong to the
 * caller's lane, so they run once the UI step has returned.
 */
internal class ExecutionHost(private val service: ClestImeService) : InputHostPort {
    /**
     * The snapshot is rebuilt on every read, so two reads can differ if the service changed in
     * between.
     */
    override val state: InputSessionState
        get() {
            val current = service.hostComposition
            // No composition gives a null proof; otherwise its origin, after and text go into the
            // proof.
            val proof = if (current == null) {
                null
            } else {
                CompositionProof(current.origin, current.after, current.text)
            }
            return InputSessionState(
                epoch = service.epoch,
                context = service.contextRevision,
                sensitive = service.sensitive,
                visible = service.visible,
                dead = service.dead,
                composition = proof,
            )
        }
    /**
     * Both values are read from the service on each access rather than stored here.
     */
    override val recording get() = FeaturePlugins.recording(service, "input")
    override val readable get() = service.transport.readable

    override suspend fun readAnchor(epoch: Long): EditorAnchor? =
        service.onPresentation { service.readHostAnchor(epoch) }

    override suspend fun updateComposition(epoch: Long, text: String, finish: Boolean, expected: EditorAnchor?): EditOutcome =
        service.onPresentation { updateCompositionEdit(service, epoch, text, finish, expected) }

    override suspend fun relative(
        epoch: Long, text: String?, series: RelativeWrites?, binding: RelativeBinding?,
        permit: RelativePermit?, record: Boolean, source: String?,
        allowed: () -> Boolean, accepted: (HostEdit) -> Unit, published: suspend (HostEdit) -> Unit,
    ) {
        // Published results are handed on after the UI step returns, on the caller's own lane.
        var edit: HostEdit? = null
        service.onPresentation {
            service.executionHostRelative(binding, epoch, allowed, { edit = it }, text, series, record, source.orEmpty(), permit, accepted)
        }
        edit?.let { published(it) }
    }

    override suspend fun relativeConditional(
        epoch: Long, expected: EditorAnchor, text: String, deleteBefore: String?,
        kind: InputEditKind, record: Boolean, source: String,
        accepted: ((EditOutcome) -> Unit)?, queued: (() -> Unit)?, published: suspend (EditOutcome) -> Unit,
    ) {
        var outcome: EditOutcome? = null
        service.onPresentation {
            // A null deleteBefore becomes empty, and missing accepted or queued callbacks become
            // no-ops, so the service gets non-null values.
            service.executionHostRelativeConditional(
                { outcome = it }, epoch, expected, text, deleteBefore.orEmpty(), kind, record, source, accepted ?: {}, queued ?: {},
            )
        }
        outcome?.let { published(it) }
    }

    override suspend fun commit(
        request: CommitHostRequest,
        prepared: (EditorAnchor?, RelativeBinding?) -> Unit,
        accepted: (EditOutcome) -> Unit,
        queued: () -> Unit,
        published: suspend (CommitHostResult) -> Unit,
    ): CommitHostResult {
        // onPresentation's value is returned, while published gets whatever the setter captured,
        // and only if it was set.
        var result: CommitHostResult? = null
        return service.onPresentation {
            service.executionHostCommit(request, this, prepared, accepted, queued) { result = it }
        }.also { result?.let { published(it) } }
    }

    /**
     * range, selection and restore return the service's result directly and have no published
     * step.
     */
    override suspend fun range(epoch: Long, target: HostRangeOperation, shortcut: ShortcutCondition?): RangeHostResult? =
        service.onPresentation { service.executionHostRange(epoch, shortcut, target) }

    override suspend fun selection(
        epoch: Long, expected: AiDocument, text: String, learningProof: Boolean,
    ): SelectionHostResult? =
        service.onPresentation { selectionEdit(service, this, epoch, text, expected, learningProof) }

    override suspend fun restore(epoch: Long, edit: HostUndo): RestoreHostResult =
        service.onPresentation { restoreEdit(service, this, edit, epoch) }

    /**
     * The step's result is discarded; the caller only learns that it finished.
     */
    override suspend fun editorAction(epoch: Long, action: Int) {
        service.onPresentation { service.executionHostEditorAction(epoch, action) }
    }
}
