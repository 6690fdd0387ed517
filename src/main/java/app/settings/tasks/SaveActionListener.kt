/*
 * Click handler that forwards a save tap, with its captured input, widgets, dialog, state and
 * string value, to SettingsActivity.onSaveClicked, appending the clicked view.
 */
package app.settings.tasks

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import f.h
import xyz.bridevel.ime.settings.SettingsActivity

class SaveActionListener(
  val state: kotlin.jvm.internal.t_2,
  val input: TextInputEditText,
  val statusIcon: ImageView,
  val progressBar: ProgressBar,
  val primaryButton: Button,
  val secondaryButton: Button,
  val activity: SettingsActivity,
  val dialog: h,
  val statusText: TextView,
  val value: String
) : View.OnClickListener {
  override fun onClick(view: View?) {
    // Arguments follow the constructor order; the two buttons share a type, so swapping them would
    // still compile.
    SettingsActivity.onSaveClicked(state, input, statusIcon, progressBar, primaryButton, secondaryButton, activity, dialog, statusText, value, view);
  }
}
