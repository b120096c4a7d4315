/*
 * Passes an AI write result to recordAiWrite, sending the range as beforeRange and the string as
 * beforeText.
 */
package st.clest.ime

internal class OnCreateRecordAiWrite(
    private val service: ClestImeService,
) : suspend (AiWriteResult, AiTextRange, String) -> Unit {
    override suspend fun invoke(result: AiWriteResult, range: AiTextRange, before: String) {
        service.recordAiWrite(result = result, beforeRange = range, beforeText = before)
    }
}
