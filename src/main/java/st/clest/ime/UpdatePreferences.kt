/*
 * Adds a settings row showing the current update channel; tapping it opens a single-choice dialog
 * listing every UpdateChannel entry with the current one checked.
 */
package st.clest.ime

import android.app.AlertDialog
import android.widget.LinearLayout

object UpdatePreferences {
    fun channel(box: LinearLayout, changed: () -> Unit) {
        val context = box.context
        AppUi.row(
            box, "更新渠道", AppUpdates.channel(context).description,
            "updates", AppUpdates.channel(context).label,
        ) {
            val channels = UpdateChannel.entries
            val dialog = AlertDialog.Builder(context)
                .setTitle("选择更新渠道")
                .setSingleChoiceItems(
                    channels.map { "${it.label} · ${it.description}" }.toTypedArray(),
                    channels.indexOf(AppUpdates.channel(context)),
                ) { alert, which ->
                    alert.dismiss()
                    // Picking the channel already in use only dismisses the dialog; a new one is
                    // saved before changed runs, so the caller reads the updated channel.
                    if (channels[which] != AppUpdates.channel(context)) {
                        AppUpdates.selectChannel(context, channels[which])
                        changed()
                    }
                }
                .setNegativeButton("取消", UiStyle::dialogTap)
                .show()
            // Runs after show, once the dialog has been created.
            UiStyle.dialogFeedback(dialog)
        }
    }
}
