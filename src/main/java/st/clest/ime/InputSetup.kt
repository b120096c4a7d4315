/*
 * Reports whether an enabled input method belongs to this package, and whether the system default
 * input method is exactly ClestImeService here; a missing or unparsable setting counts as not
 * selected.
 */
package st.clest.ime

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

object InputSetup {
  fun enabled(context: Context): Boolean =
    context.getSystemService(InputMethodManager::class.java)?.enabledInputMethodList.orEmpty()
      .any { it.packageName == context.packageName }

  fun selected(context: Context): Boolean =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
      ?.let(ComponentName::unflattenFromString)
      ?.let { it.packageName == context.packageName && it.className == ClestImeService::class.java.name }
      ?: false
}
