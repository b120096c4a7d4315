package st.clest.ime

data class AiEntryState(
    val visible: Boolean = false,
    val scope: String = "",
    val reason: String = "",
) {
    /**
     * Editing is allowed only when the entry is shown with no blocking reason.
     */
    val canEdit: Boolean get() = visible && reason.isEmpty()

    /**
     * A private field always resets to hidden with a reason. Composing hides the entry but keeps
     * its scope.
     */
    fun forInput(privateField: Boolean, composing: Boolean): AiEntryState = when {
        privateField -> AiEntryState(reason = "隐私输入")
        !visible -> this
        composing -> copy(visible = false, reason = "先完成拼音")
        else -> this
    }

    companion object {
        const val READ_ERROR = "无法完整读取当前输入框，暂不能使用 AI 修改文字"

        val Unreadable = AiEntryState(reason = READ_ERROR)

        fun from(document: AiDocument?): AiEntryState {
            if (document == null) return Unreadable
            // Blank but complete text hides the entry without error. A blank partial window may
            // still have text outside it.
            if (document.text.isBlank()) {
                return if (document.complete) AiEntryState() else Unreadable
            }
            val target = document.defaultTarget() ?: return Unreadable
            return AiEntryState(true, target.scope)
        }
    }
}
