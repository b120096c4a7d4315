/*
 * Holds an emoji set's version, categories, typeface and entries together.
 */
package st.clest.ime

import android.graphics.Typeface

data class EmojiPresentation(
    val version: String,
    val categories: List<EmojiCategory>,
    val typeface: Typeface,
    val entries: Set<String>,
)
