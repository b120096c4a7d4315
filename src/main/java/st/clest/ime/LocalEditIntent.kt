/*
 * Defines a closed set of immutable requests for local edits: switching field, typing, composing,
 * selecting, deleting, history, paging, cursor moves, tone clearing and configuration. Complete,
 * Page and Configure carry no field id.
 */
package st.clest.ime

/**
 * The when in needsLanguageResources has no else branch, so a new variant fails to compile until
 * it is classified there.
 */
sealed interface LocalEditIntent {

    /** Whether handling this intent requires the language resources to be loaded. */
    val needsLanguageResources: Boolean get() = when (this) {
        is SwitchField,
        is Literal,
        Complete,
        is Backspace,
        is DeleteComposition,
        is History,
        is MoveCursor,
        is ClearTones -> false
        is Letter,
        is Composition,
        is Select,
        is Page,
        is Configure -> true
    }

    data class SwitchField(val fieldId: Int) : LocalEditIntent

    data class Letter(
        val fieldId: Int,
        val text: String,
        val tone: Int,
    ) : LocalEditIntent

    data class Composition(
        val fieldId: Int,
        val name: String,
        val data: String?,
        val tone: Int,
    ) : LocalEditIntent

    data class Select(
        val fieldId: Int,
        val candidate: String?,
    ) : LocalEditIntent

    /**
     * Since allowed is a function, data-class equality compares it by reference, so equal text
     * alone does not make two Literal values equal.
     */
    data class Literal(
        val fieldId: Int,
        val text: String,
        val allowed: () -> Boolean,
    ) : LocalEditIntent

    data class Backspace(
        val fieldId: Int,
        val count: Int,
        val rangeCommit: Boolean,
        val deleteRevision: Long,
        val deleteEnd: Int,
    ) : LocalEditIntent

    /**
     * A singleton without fields, so the when matches it without is.
     */
    data object Complete : LocalEditIntent

    data class DeleteComposition(
        val fieldId: Int,
        val revision: Long,
    ) : LocalEditIntent

    data class History(
        val fieldId: Int,
        val forward: Boolean,
        val engineHistory: Boolean,
        val reopenSelected: Boolean,
    ) : LocalEditIntent

    data class Page(val request: CandidatePages.Request) : LocalEditIntent

    data class MoveCursor(val fieldId: Int, val at: Int) : LocalEditIntent

    data class ClearTones(val fieldId: Int) : LocalEditIntent

    data class Configure(val configuration: InputConfiguration) : LocalEditIntent
}
