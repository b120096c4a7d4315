/*
 * Forwards to ShortcutsActivity with the "key" extra set to "symbols", then finishes so no screen
 * of its own stays behind.
 */
package st.clest.ime

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class SymbolsActivity : Activity() {
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        startActivity(Intent(this, ShortcutsActivity::class.java).putExtra("key", "symbols"))
        finish()
    }
}
