/*
 * Uploads a stored crash report from the settings screen, then re-syncs the recovery buttons. The
 * action checks dependencies, builds a CrashReportStore from the activity's services, uploads,
 * clears the stored report and shows success. Any other failure is logged and shown unless silent.
 * Both wrappers return coroutine blocks for the caller to launch.
 */
package app.settings.tasks

import app.crash.ClientCrashReport
import app.crash.CrashReportStore
import kotlin.coroutines.cancellation.CancellationException
import xyz.bridevel.ime.R
import xyz.bridevel.ime.settings.SettingsActivity

internal suspend fun SettingsActivity.CrashRecoveryAction(report: ClientCrashReport, silent: Boolean) {
  try {
    ensureOperationalDependencies()
    val operation = CrashReportStore(
        applicationContext,
        apiClient,
        store,
        preferencesStore,
        deviceIdentityStore,
        appIntegrityChecker,
        telemetry,
    )
    operation.uploadCrashReport(report)
    // The report is cleared only after the upload returns, so a failed upload leaves it stored and
    // Upload enabled.
    crashReporter.clearStoredReport()
    showRecoveryStatus(localizedString(R.string.client_crash_upload_success))
  } catch (exception: Throwable) {
    // Leaving the screen cancels the upload; that is no failure to report.
    if (exception is CancellationException) throw exception
    telemetry.logError("client.crash_upload_failed", exception)
    if (!silent) {
      showRecoveryStatus(localizedString(R.string.client_crash_upload_failed))
    }
  } finally {
    // Runs after success, failure and cancellation alike, so the buttons follow the store.
    updateCrashButtons()
  }
}

private fun SettingsActivity.updateCrashButtons() {
  crashUploadButton.isEnabled = crashReporter.reportStore.readPendingCrash() != null
  crashExportButton.isEnabled = true
  crashClearButton.isEnabled = true
  crashContinueButton.isEnabled = true
}

fun CrashRecoveryAction(activity: SettingsActivity, report: ClientCrashReport, silent: Boolean): suspend kotlinx.coroutines.CoroutineScope.() -> Unit =
  { activity.CrashRecoveryAction(report, silent) }

/** Reloads the recovery screen's state from the crash store: Upload stays enabled only while a report is stored. */
fun CrashRecoveryRefresh(activity: SettingsActivity): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = { activity.updateCrashButtons() }
