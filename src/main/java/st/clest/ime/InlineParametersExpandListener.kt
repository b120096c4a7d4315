/*
 * Waits for a transition to finish, then calls revealInlineParameterOptions with the bound host,
 * open flag, key and content. It skips that call if the transition was cancelled first.
 */
package st.clest.ime

import android.transition.Transition
import android.widget.LinearLayout

internal class InlineParametersExpandListener(
    private val host: LinearLayout,
    private val open: Boolean,
    private val activity: ShortcutsActivity,
    private val key: String,
    private val content: LinearLayout
) : Transition.TransitionListener {
    /**
     * Set on cancel and never reset, so after a cancel this listener never reveals the options.
     */
    private var cancelled = false

    /**
     * A cancelled transition can still deliver an end callback, and the flag check stops that end
     * from revealing anything.
     */
    override fun onTransitionEnd(transition: Transition) {
        if (!cancelled) {
            revealInlineParameterOptions(host, open, activity, key, content)
        }
    }

    override fun onTransitionCancel(transition: Transition) {
        cancelled = true
    }

    override fun onTransitionPause(transition: Transition) = Unit

    override fun onTransitionResume(transition: Transition) = Unit

    override fun onTransitionStart(transition: Transition) = Unit
}
