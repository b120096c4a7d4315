/*
 * Passes a submission and command scope to the execution's command stepping.
 */
package st.clest.ime

internal suspend fun commandStep(
    execution: InputExecution, submission: InputExecution.Submission, scope: CommandExecutor.Scope
) = execution.stepCommand(submission, scope)
