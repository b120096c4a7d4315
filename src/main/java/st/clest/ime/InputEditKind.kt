/*
 * The three kinds an input edit can have: normal, AI or restore.
 */
package st.clest.ime

enum class InputEditKind { NORMAL, AI, RESTORE }
