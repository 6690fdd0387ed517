/*
 * Suspends while collecting service.coordinator.canPrewarm, handing each value to a
 * StatusCollector built with 16 and the service.
 */
package app.ime.handlers

import callbacks.StatusCollector
import xyz.bridevel.ime.service.NkbImeService

class CoordinatorCollector(val service: NkbImeService) {

    suspend fun run() {
        service.coordinator.canPrewarm.collect(StatusCollector(16, service))
    }
}
