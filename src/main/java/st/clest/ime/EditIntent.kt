/*
 * Defines the closed set of editing requests the input method can issue, each a data class or
 * object carrying only the values its handler needs. The sealed interface makes every variant
 * known at compile time, so the exhaustive when in needsLanguageResources fails to compile until a
 * new variant is placed in one of its groups. Several variants carry lambdas or suspend functions;
 * data class equals and hashCode then compare those function references too. Many requests also
 * carry session, revision or generation numbers as plain Longs.
 */
package st.clest.ime

import org.json.JSONObject

internal sealed interface EditIntent {
    /**
     * Exhaustive when with no else branch: data objects such as Backspace are matched by equality,
     * classes by is. It returns false for eleven variants, for example Backspace or Paste, and
     * true for the other eleven, for example Letter or Draft.
     */
    val needsLanguageResources: Boolean get() = when (this) {
        is Literal,
        Backspace,
        is History,
        is Finish,
        is Paste,
        is Configure,
        is ResolveLiteral,
        is ScopedShortcut,
        ClearComposition,
        is DeleteScope,
        is DeleteRange,
        -> false
        is Letter,
        is Page,
        is Commit,
        is Prediction,
        is Composition,
        ClearTones,
        is MoveCursor,
        is CandidatePreference,
        is RememberCandidate,
        is CandidateQuery,
        is Draft,
        -> true
    }

    /**
     * Coordinates and the started time are part of equality, so two taps of the same text and tone
     * are unequal when either differs.
     */
    data class Letter(
        val text: String,
        val tone: Int,
        val x: Float,
        val y: Float,
        val teaching: String?,
        val started: Long,
    ) : EditIntent

    data class Composition(
        val name: String,
        val data: String?,
        val tone: Int,
        val teaching: String?,
    ) : EditIntent

    /**
     * A data object, so it is a singleton with a readable toString and is matched in the when
     * without is.
     */
    data object ClearTones : EditIntent

    data class MoveCursor(val revision: Long, val origin: Int, val target: Int) : EditIntent
    data class Page(val request: CandidatePages.Request) : EditIntent

    /**
     * Only expected, candidate and reading may be null; suffix is always present. verified is a
     * suspend function, so it can only be invoked from a coroutine.
     */
    data class Commit(
        val revision: Long,
        val expected: EditorAnchor?,
        val candidate: String?,
        val suffix: String,
        val verified: suspend () -> Unit,
        val started: Long,
        val reading: String?,
    ) : EditIntent

    data class Prediction(
        val batch: PredictionBatch,
        val index: Int,
        val selection: Long,
    ) : EditIntent

    data class History(
        val forward: Boolean,
        val expected: HostUndo?,
        val teaching: String?,
    ) : EditIntent

    data object Backspace : EditIntent

    data class Literal(
        val text: String,
        val record: Boolean,
        val source: String,
        val verified: suspend () -> Unit,
        val committed: suspend () -> Unit,
        val plain: Boolean,
    ) : EditIntent

    data class Finish(val space: Boolean, val action: Int?, val teaching: String?) : EditIntent
    /**
     * Unlike Commit, expected is non-null here, and valid and done are plain callbacks, so they
     * can be called outside a coroutine.
     */
    data class Paste(
        val text: String,
        val expected: EditorAnchor,
        val revision: Long,
        val source: String,
        val recordInput: Boolean,
        val valid: () -> Boolean,
        val done: (Boolean) -> Unit,
    ) : EditIntent
    data class Configure(val configuration: InputConfiguration, val published: () -> Unit) :
        EditIntent

    data class ResolveLiteral(
        val text: String,
        val verified: suspend () -> Unit,
        val allowed: () -> Boolean,
    ) : EditIntent
    data class ScopedShortcut(
        val key: String,
        val entries: List<ShortcutAction.Choice>,
        val binding: ShortcutAction.Binding,
        val editing: HostRangeOperation,
        val session: Long,
        val revision: Long,
        val generation: Long,
        val teaching: String?,
    ) : EditIntent

    data object ClearComposition : EditIntent

    data class CandidatePreference(
        val session: Long,
        val revision: Long,
        val candidate: String,
        val value: Int,
    ) : EditIntent

    data class RememberCandidate(
        val session: Long,
        val revision: Long,
        val candidate: String,
    ) : EditIntent

    /**
     * receive is a suspend callback taking an org.json JSONObject, so the answer arrives as JSON
     * inside a coroutine.
     */
    data class CandidateQuery(
        val kind: CandidateQueryKind,
        val session: Long,
        val revision: Long,
        val candidate: String,
        val current: () -> Boolean,
        val receive: suspend (JSONObject) -> Unit,
    ) : EditIntent

    data class DeleteScope(
        val action: Int,
        val scope: HostRangeOperation?,
        val revision: Long,
        val composing: Boolean,
        val teaching: String?,
    ) : EditIntent

    /**
     * expected may be null while text is always present.
     */
    data class DeleteRange(
        val count: Int,
        val expected: AiDocument?,
        val units: Int,
        val composing: Boolean,
        val revision: Long,
        val text: String,
        val teaching: String?,
    ) : EditIntent

    /**
     * Carries four independent Long identifiers alongside the saved draft, and restore is a plain
     * flag.
     */
    data class Draft(
        val saved: InputDraft,
        val token: String,
        val session: Long,
        val context: Long,
        val engineSession: Long,
        val revision: Long,
        val original: EditorAnchor?,
        val restore: Boolean,
    ) : EditIntent
}
