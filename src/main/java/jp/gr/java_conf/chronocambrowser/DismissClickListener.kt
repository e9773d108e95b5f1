/*
 * Closes the current view by removing child 1 of the content frame of the activity reached through
 * controls.
 */
package jp.gr.java_conf.chronocambrowser

import android.view.View
import android.view.ViewGroup

class DismissClickListener(
        private val controls: SettingsListClickListener
) : View.OnClickListener {

    override fun onClick(view: View) {
        controls.activity.findViewById<ViewGroup>(android.R.id.content).removeViewAt(1)
    }
}
