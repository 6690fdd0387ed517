/*
 * Click handler that forwards a reset tap to SettingsActivity.onResetClicked, together with every
 * widget it captured at construction, and appends the clicked view last.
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

/**
 * Holds four text inputs, status and progress views, two buttons, the dialog, the state and a
 * string value, all passed through unchanged; the listener itself reads none of them.
 */
class ResetActionListener(
  val firstField: TextInputEditText,
  val secondField: TextInputEditText,
  val thirdField: TextInputEditText,
  val fourthField: TextInputEditText,
  val statusText: TextView,
  val activity: SettingsActivity,
  val state: kotlin.jvm.internal.t_2,
  val formView: View,
  val formProgress: ProgressBar,
  val value: String,
  val dialog: h,
  val primaryButton: Button,
  val secondaryButton: Button,
  val statusIcon: ImageView,
  val statusProgress: ProgressBar
) : View.OnClickListener {
  override fun onClick(view: View?) {
    // The order differs from the constructor's; the four fields share one type, so a swap would
    // still compile but change behaviour.
    SettingsActivity.onResetClicked(firstField, secondField, thirdField, fourthField, statusText, activity, state, formView, formProgress, value, dialog, primaryButton, secondaryButton, statusIcon, statusProgress, view);
  }
}
