/*
 * Forwards a list item click to one of four static handlers chosen by kind. The stored target and
 * items go ahead of the adapter's own arguments, which pass through unchanged. Kinds 0 and 1 reach
 * NkbImeService's input and output handlers, 2 and 3 reach SettingsActivity's.
 */
package app.ime.handlers

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.t_2
import xyz.bridevel.ime.service.NkbImeService
import xyz.bridevel.ime.settings.SettingsActivity

class ItemClickDispatcher(
    val target: t_2,
    val items: List<*>,
    val kind: Int,
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Any kind above 2, or below 0, reaches the SettingsActivity output handler.
        when (kind) {
            0 -> NkbImeService.onInputLanguageItemSelected(target, items, parent, view, position, id)
            1 -> NkbImeService.onOutputLanguageItemSelected(target, items, parent, view, position, id)
            2 -> SettingsActivity.onInputLanguageItemSelected(target, items, parent, view, position, id)
            else -> SettingsActivity.onOutputLanguageItemSelected(target, items, parent, view, position, id)
        }
    }
}
