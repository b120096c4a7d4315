/*
 * Opens the update or main screen from any context, reusing a running instance through CLEAR_TOP.
 */
package st.clest.ime

import android.content.Context
import android.content.Intent

object AppNavigation {
    fun open(context: Context, updates: Boolean) {
        context.startActivity(Intent(
            context,
            if (updates) UpdateActivity::class.java else MainActivity::class.java,
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }
}
