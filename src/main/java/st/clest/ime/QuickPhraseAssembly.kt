/*
 * Turns up to five pinned clipboard entries into quick phrases and checks whether an entry still
 * matches a phrase.
 */
package st.clest.ime

fun QuickPhrase.matches(entry: ClipboardStore.Entry): Boolean =
    entry.id == id && entry.pinned && entry.title == title && entry.text == text

fun QuickPhrase.Companion.from(state: ClipboardStore.State): List<QuickPhrase> =
    state.list(pinned = true).take(5).map { QuickPhrase(it.id, it.title, it.text) }
