/*
 * Handles the two-item choice offered for a tapped bookmark, which is identified by
 * activity.tappedPosition into the parallel lists listName, listAddress and listNumber. Item 0
 * opens an edit dialog prefilled from that row. Its OK button requires a non-empty name of at most
 * 30 characters not used by another loaded row, and a non-empty address, then updates the t_bio
 * row. Item 1 refuses position 0 with a toast and otherwise asks for confirmation, deletes the row
 * by name inside a transaction and decrements bTblMembers. Both paths end by removing child 1 of
 * the content frame and calling openBookmark.
 */
package jp.gr.java_conf.chronocambrowser

import android.app.AlertDialog
import android.content.DialogInterface
import android.database.sqlite.SQLiteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

class BookmarkEditListener(
        private val activity: MainActivity
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // i is the index of the chosen list item; any value other than 0 or 1 does nothing.
        if (i == 0) {
            val inflaterInputSaveAs = LayoutInflater.from(activity)
            val viewInputSaveAs = inflaterInputSaveAs.inflate(R.layout.input_bio_name, null)
            val nameEdit = viewInputSaveAs.findViewById<EditText>(R.id.bio_newname)
            val addressEdit = viewInputSaveAs.findViewById<EditText>(R.id.bio_newAddress)
            // Both fields start from the tapped row: the name comes from listName and the address
            // from listAddress at the same position.
            nameEdit.setText(activity.listName[activity.tappedPosition])
            addressEdit.setText(activity.listAddress[activity.tappedPosition])
            val ad = AlertDialog.Builder(activity)
            ad.setTitle(activity.getString(R.string.editString))
                    .setCancelable(false)
                    .setView(viewInputSaveAs)
                    .setPositiveButton(activity.getString(R.string.ok), null)
                    .setNegativeButton(activity.getString(R.string.cancel), null)
            // create() is used instead of show() so the show listener can be set first; the
            // buttons are wired inside onShow, once they exist.
            val dialog = ad.create()
            dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(di: DialogInterface) {
                    val btp = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    val btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    // Setting this listener directly on the button stops the dialog from closing
                    // by itself, so every failed check returns with the edit dialog still open.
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
                            if (nameEdit.text.length > 30) {
                                AlertDialog.Builder(activity)
                                        .setMessage(activity.getString(R.string.fileLen))
                                        .setCancelable(false)
                                        .setPositiveButton(activity.getString(R.string.ok), null)
                                        .show()
                                return
                            }
                            // The duplicate scan runs before the address check, but its result is
                            // reported only after it, so an empty address is reported ahead of a
                            // duplicate name.
                            var isExisted = false
                            // The scan covers every loaded name except the one at
                            // tappedPosition, so a bookmark may keep its own name.
                            for (i in 0 until activity.bTblMembers) {
                                // Example: with tappedPosition 3, a match at index 3 is skipped
                                // and the name is kept, while the same text at index 1 sets
                                // isExisted.
                                if (i != activity.tappedPosition && nameEdit.text.toString() == activity.listName[i]) {
                                    // 既にファイルが存在した
                                    isExisted = true
                                    break
                                }
                            }
                            // An empty address shows the same fileAsk message used for an empty
                            // name.
                            if (addressEdit.text.toString() == "") {
                                AlertDialog.Builder(activity)
                                        .setMessage(activity.getString(R.string.fileAsk))
                                        .setCancelable(false)
                                        .setPositiveButton(activity.getString(R.string.ok), null)
                                        .show()
                                return
                            }
                            if (isExisted) {
                                AlertDialog.Builder(activity)
                                        .setTitle(activity.getString(R.string.fileExs))
                                        .setCancelable(false)
                                        .setPositiveButton(activity.getString(R.string.ok), null)
                                        .show()
                                return
                            }
                            // The dialog closes before the update runs.
                            dialog.dismiss()
                            // tName is stored on the activity and also supplies the bound name
                            // value in the update below.
                            activity.tName = nameEdit.text.toString()
                            // The name and address columns are written. The row is matched by
                            // the listNumber value at tappedPosition, and the new name and
                            // address go in as bound arguments.
                            activity.db.execSQL(
                                    "update t_bio set name = ?, address = ? where number = " +
                                            activity.listNumber[activity.tappedPosition] +
                                            ";",
                                    arrayOf<Any?>(activity.tName, addressEdit.text.toString())
                            )
                            // 元のビューを消去し、あらためてブックマークビューを作成
                            activity.findViewById<ViewGroup>(android.R.id.content).removeViewAt(1)
                            activity.openBookmark()
                        }
                    })
                    btn.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            dialog.dismiss()
                        }
                    })
                }
            })
            dialog.show()
        }
        // Delete option.
        if (i == 1) {
            // Position 0 cannot be deleted; the deletePub toast is shown and nothing changes.
            if (activity.tappedPosition == 0) {
                Toast.makeText(activity, activity.getString(R.string.deletePub), Toast.LENGTH_LONG)
                        .show()
            } else {
                // The confirm action sits on the neutral button and Cancel on the negative one;
                // the message shows the name that will be deleted.
                AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.deleteAsk))
                        .setMessage(activity.listName[activity.tappedPosition])
                        .setCancelable(false)
                        .setNeutralButton(activity.getString(R.string.ok),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface, i: Int) {
                                        // The row is deleted by name rather than by its listNumber.
                                        // The duplicate checks keep names unique, so one row
                                        // matches.
                                        val whereArgs = arrayOf(
                                                activity.listName[activity.tappedPosition]
                                        )
                                        // setTransactionSuccessful is reached only if delete does
                                        // not throw, so endTransaction in the finally block
                                        // commits on success and rolls back after a
                                        // SQLiteException.
                                        activity.db.beginTransaction()
                                        try {
                                            try {
                                                activity.db.delete("t_bio",
                                                        "name = ?", whereArgs)
                                                activity.db.setTransactionSuccessful()
                                            } catch (e: SQLiteException) {
                                                e.printStackTrace()
                                            }
                                        } finally {
                                            activity.db.endTransaction()
                                        }
                                        // bTblMembers bounds the duplicate-name scans over
                                        // listName, so it drops by one here.
                                        activity.bTblMembers--
                                        // 元のビューを消去し、あらためてブックマークビューを作成
                                        activity.findViewById<ViewGroup>(android.R.id.content).removeViewAt(
                                                1
                                        )
                                        // Same order as the edit path: remove child 1, then
                                        // rebuild through openBookmark.
                                        activity.openBookmark()
                                    }
                                })
                        .setNegativeButton(activity.getString(R.string.cancel),
                                object : DialogInterface.OnClickListener {
                                    // Cancel adds no action; the dialog closes by default when
                                    // this button is clicked.
                                    override fun onClick(di: DialogInterface, i: Int) {}
                                })
                        .show()
            }
        }
    }
}
