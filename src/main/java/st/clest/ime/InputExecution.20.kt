package st.clest.ime

class InputExecution {

    private data class StoppedWrites(
        val session: Long,
        val through: Long,
    )

    /**
     * Port and observation may be null; intent and statistics are always set.
     */
    internal data class Submission(
        val intent: EditIntent,
        val statistics: CommandBinding,
        val port: RelativeBinding?,
        val observation: ExecutionTrace.Operation?,
    )

}
