/*
 * Removes child 1 of the activity's content frame, then offers seven placement choices and passes
 * the tapped index to repositionCamera.
 */
package jp.gr.java_conf.chronocambrowser

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup

class RepositionClickListener(
        private val controls: SettingsListClickListener
) : View.OnClickListener {

    override fun onClick(view: View) {
        controls.activity.findViewById<ViewGroup>(
                android.R.id.content).removeViewAt(1)

        // which is the index into this array, so 0 to 5 run from top-left to bottom-right and 6 is
        // none; reordering entries changes what repositionCamera receives.
        val items = arrayOf(
                controls.activity.getString(R.string.topLeft),
                controls.activity.getString(R.string.topCenter),
                controls.activity.getString(R.string.topRight),
                controls.activity.getString(R.string.bottomLeft),
                controls.activity.getString(R.string.bottomCenter),
                controls.activity.getString(R.string.bottomRight),
                controls.activity.getString(R.string.none))
        AlertDialog.Builder(controls.activity)
                .setItems(items, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        controls.activity.repositionCamera(which)
                    }
                })
                .show()
    }
}
