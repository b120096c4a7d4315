/*
 * Exposes the executeEdit inspect helper of HostTransactions as a one-argument predicate over
 * EditorAnchor. It binds a draft verification, an input connection and a mutable boolean flag.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

internal class DraftInspectReference(
    private val draft: DraftVerification,
    private val connection: InputConnection,
    private val draftMatched: Ref.BooleanRef,
) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "inspect", "executeEdit\$lambda\$23\$inspect(Lst/clest/ime/DraftVerification;Landroid/view/inputmethod/InputConnection;Lkotlin/jvm/internal/Ref\$BooleanRef;Lst/clest/ime/EditorAnchor;)Z", 0), Function1<EditorAnchor, Boolean> {
    /**
     * draftMatched is a shared Ref, so any write the helper makes to it is seen by whoever holds
     * the same Ref after the call.
     */
    override fun invoke(p0: EditorAnchor): Boolean = HostTransactions.`executeEdit$lambda$23$inspect`(draft, connection, draftMatched, p0)
}
