/*
 * Clicking opens a settings overlay: it hides the activity's control panel, inflates a full-screen
 * settings list over the current content, and styles its three text options with the given font.
 * Each option gets its own listener, built with this object so it can reach the public activity.
 */
package jp.gr.java_conf.chronocambrowser

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class SettingsListClickListener(val activity: MainActivity,
                                private val font: Typeface) : View.OnClickListener {
    /**
     * Each click inflates and adds a new overlay view.
     */
    override fun onClick(view: View) {
        // INVISIBLE keeps the panel's layout space, unlike GONE.
        activity.controlPanel.visibility = View.INVISIBLE

        // Overlay the settings list on top of the current content
        val settingsView = activity.layoutInflater.inflate(R.layout.list_setting, null)
        // MATCH_PARENT in both directions makes the list cover the whole content area.
        activity.addContentView(settingsView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))

        val option1 = settingsView.findViewById<TextView>(R.id.textView9)
        val option2 = settingsView.findViewById<TextView>(R.id.textView10)
        val option3 = settingsView.findViewById<TextView>(R.id.textView11)
        option1.typeface = font
        // The order matters: textView9 repositions, textView10 toggles the torch, and textView11
        // dismisses.
        option1.setOnClickListener(RepositionClickListener(this))
        option2.typeface = font
        option2.setOnClickListener(TorchClickListener(this))
        option3.typeface = font
        option3.setOnClickListener(DismissClickListener(this))
    }
}
