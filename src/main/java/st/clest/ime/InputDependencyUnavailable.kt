/*
 * Declares an open Exception with no message or cause, which subclasses may extend.
 */
package st.clest.ime

open class InputDependencyUnavailable : Exception()
