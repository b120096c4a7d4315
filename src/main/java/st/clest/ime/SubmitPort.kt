/*
 * Function adapter passing each editor anchor, possibly null, to settleHostObservation.
 */
package st.clest.ime

internal class SubmitPort(private val receiver: ClestImeService) : (EditorAnchor?) -> Unit {
            override fun invoke(anchor: EditorAnchor?) = receiver.settleHostObservation(anchor)
        }
