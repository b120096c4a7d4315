package st.clest.ime

import st.clest.interaction.InteractionOwner

class InputExecution(
    private val presentation: InputPresentationPort,
) {
    // Commit path for a predicted edit: asks the presentation whether the prediction may
    // apply, then hands the work to the worker.
    private suspend fun commitPrediction(
        engine: Engine,
        id: Long,
        intent: EditIntent.Prediction,
        receipt: InteractionOwner.Receipt,
        binding: RelativeBinding,
    ) {
        // A disallowed prediction returns here, before anything reaches the worker.
        if (!presentation.predictionAllowed(intent)) return

        // Revision and anchor come from the prediction's own batch.
        val revision = intent.batch.revision
        val anchor = intent.batch.anchor

        // The id is passed as the effect and is also the epoch the check compares against, so a
        // newer epoch skips this commit.
        commitOnWorker(
            engine = engine,
            effect = id,
            revision = revision,
            anchor = anchor,
            request = null,
            send = "",
            reduce = {
            },

            // Skip the commit once this execution is dead or a newer epoch has started.
            check = {
                !dead && epoch == id
            },

            event = receipt,

            receipt = binding,

            path = intent,
        )
    }
}
