/*
 * Checks the add-bookmark dialog's input before anything is saved. Once the dialog is shown,
 * onShow attaches click handling to its two buttons. An empty name, a name over 30 characters, or
 * one equal to any of the first bTblMembers entries of activity.listName each shows a message and
 * returns. Valid input is copied into activity.tName and activity.tAddress, saveAsNewFile is
 * called, and child 1 of the content frame is removed. The negative button only dismisses.
 */
package jp.gr.java_conf.chronocambrowser

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

class AddUrlBookmarkShowListener(
        private val activity: MainActivity,
        private val dialog: AlertDialog,
        private val nameEdit: EditText,
        private val addressEdit: EditText
) : DialogInterface.OnShowListener {

    /**
     * AlertDialog buttons can be fetched only once the dialog is shown, so the listeners are
     * attached here. A listener set directly on the button replaces the dialog's own
     * dismiss-on-click, so each return below leaves the dialog open for correction.
     */
    override fun onShow(di: DialogInterface) {
        val btp = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        btp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (nameEdit.text.toString() == "") {
                    AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.fileAsk))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.ok), null)
                            .show()
                    return
                }
                // Length counts UTF-16 chars, so a 30-character name passes and a 31-character one
                // is refused.
                if (nameEdit.text.length > 30) {
                    AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.fileLen))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.ok), null)
                            .show()
                    return
                }
                var isExisted = false
                // Only the first bTblMembers entries of listName are scanned, so that count must
                // match the bookmarks loaded into listName.
                for (i in 0 until activity.bTblMembers) {
                    if (nameEdit.text.toString() == activity.listName[i]) {
                        // 既にファイルが存在した
                        isExisted = true
                        break
                    }
                }
                if (isExisted) {
                    AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.fileExs))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.ok), null)
                            .show()
                    return
                }
                dialog.dismiss()
                // The values reach saveAsNewFile through these activity fields rather than as
                // arguments, so both are set just before the call.
                activity.tName = nameEdit.text.toString()
                activity.tAddress = addressEdit.text.toString()
                activity.saveAsNewFile()
                // Removes the second child of the activity's content frame after saving, the same
                // index-1 removal used by the other listeners here.
                activity.findViewById<ViewGroup>(android.R.id.content).removeViewAt(1)
            }
        })
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })
    }
}
