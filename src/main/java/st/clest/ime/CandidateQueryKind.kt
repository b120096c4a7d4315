/*
 * Distinguishes the two candidate query kinds, READINGS and LEARNED.
 */
package st.clest.ime

internal enum class CandidateQueryKind { READINGS, LEARNED }
