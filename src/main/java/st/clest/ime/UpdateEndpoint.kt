/*
 * Holds the update site base as a shared compile-time constant.
 */
package st.clest.ime

object UpdateEndpoint {
    const val SITE = "https://updates.example"
}
