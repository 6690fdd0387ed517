/*
 * Deletes once per run while backspaceRepeatActive holds, reposting itself on the backspace button
 * each interval. It stops the repeat once a deletion returns false.
 */
package app.ime.handlers

import xyz.bridevel.ime.service.NkbImeService

class BackspaceRepeater(val service: NkbImeService) : Runnable {

    override fun run() {
        if (!service.backspaceRepeatActive) return
        if (service.deleteBeforeCursorOnce()) {
            service.backspaceButton.postDelayed(this, NkbImeService.BACKSPACE_REPEAT_INTERVAL_MS)
        } else {
            service.stopBackspaceRepeat(reason = "exhausted")
        }
    }
}
