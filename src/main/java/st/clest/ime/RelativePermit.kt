/*
 * Permits are AutoCloseable, so holders can release them with close.
 */
package st.clest.ime

internal interface RelativePermit : AutoCloseable
