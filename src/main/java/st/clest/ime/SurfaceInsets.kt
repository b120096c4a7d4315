/*
 * Pairs a content top offset with the region that accepts touches.
 */
package st.clest.ime

import android.graphics.Region

data class SurfaceInsets(val contentTop: Int, val touchableRegion: Region)
