/*
 * Bundles the seven arguments of one of two static click handlers into a single click listener.
 * Each public constructor fixes kind and stores its arguments in untyped slots. onClick casts the
 * slots back and calls the matching handler, appending the clicked view. The slot names do not
 * describe their contents: for kind 0, label holds the NkbImeService and progress holds a List.
 */
package app.ime.handlers

import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.t_2
import ui.SettingsDialog
import xyz.bridevel.ime.service.NkbImeService
import xyz.bridevel.ime.settings.SettingsActivity

/**
 * This constructor is private, so kind always agrees with the types stored in the slots; the casts
 * in onClick depend on that.
 */
class ClickDispatcher private constructor(
    val kind: Int,
    val input1: Any?,
    val input2: Any?,
    val label: KeyEvent.Callback,
    val activity: KeyEvent.Callback,
    val anchor: View,
    val progress: Any?,
    val dialog: Any?,
) : View.OnClickListener {

    /**
     * Sets kind 0. The parameter order here is the order in which the values are passed to
     * onLanguageConfirmClick.
     */
    constructor(
        input1: t_2,
        label: NkbImeService,
        activity: MaterialAutoCompleteTextView,
        progress: List<*>,
        input2: t_2,
        anchor: MaterialAutoCompleteTextView,
        dialog: List<*>,
    ) : this(
        kind = 0,
        input1 = input1,
        input2 = input2,
        label = label,
        activity = activity,
        anchor = anchor,
        progress = progress,
        dialog = dialog,
    )

    /**
     * Sets kind 1. dialog may be null, and onClick casts it to a nullable type, so null passes
     * through.
     */
    constructor(
        input1: TextInputEditText,
        input2: TextInputEditText,
        label: TextView,
        activity: SettingsActivity,
        anchor: View,
        progress: ProgressBar,
        dialog: SettingsDialog?,
    ) : this(
        kind = 1,
        input1 = input1,
        input2 = input2,
        label = label,
        activity = activity,
        anchor = anchor,
        progress = progress,
        dialog = dialog,
    )

    override fun onClick(view: View) {
        when (kind) {
            // Each slot is cast back to the type its constructor accepted. A slot filled with a
            // different type would throw ClassCastException here.
            0 -> NkbImeService.onLanguageConfirmClick(
                input1 as t_2,
                label as NkbImeService,
                activity as MaterialAutoCompleteTextView,
                progress as List<*>,
                input2 as t_2,
                anchor as MaterialAutoCompleteTextView,
                dialog as List<*>,
                view,
            )
            else -> SettingsActivity.onLoginSubmitClicked(
                input1 as TextInputEditText,
                input2 as TextInputEditText,
                label as TextView,
                activity as SettingsActivity,
                anchor,
                progress as ProgressBar,
                dialog as SettingsDialog?,
                view,
            )
        }
    }
}
