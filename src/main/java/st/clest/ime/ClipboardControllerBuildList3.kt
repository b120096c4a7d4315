/*
 * Forwards each page position and progress to the tab strip's pageProgress.
 */
package st.clest.ime

private class ClipboardControllerBuildList3(private val receiver: PanelTabStrip) : (Int, Float) -> Unit {
                override fun invoke(position: Int, progress: Float) = receiver.pageProgress(position, progress)
            }
