/*
 * Uploads one buffered turn over HTTP as a single request. It first checks for a device token and
 * that this turn still owns the buffered submit. It then joins the chunks into one array and
 * encodes a JSON body with the preview text and Base64 audio, which it signs and posts. A result
 * goes to controller.onHttpSubmitCompleted. A failure is shown only if the same turn still owns
 * the submit; otherwise it is just logged as discarded, and cancellation is rethrown.
 */
package app.session

import android.util.Base64
import app.storage.StoredAuthSession
import network.ApiException
import network.BufferedTurnRequest
import network.ServerMessageCodec
import kotlin.coroutines.cancellation.CancellationException

class TurnHttpSubmit(
    private val turn: BufferedAudioTurn,
    private val controller: VoiceInputSession,
    private val reason: String,
    private val sessionInfo: StoredAuthSession,
) {
    suspend fun run() {
        // The id is copied up front because turnId is a var. Every later ownership check compares
        // the controller's current turn against this copy.
        val submittedTurnId = turn.turnId
        val token = controller.active(null)
        // Without a usable token, the submit flag is cleared and state is republished, so the UI
        // stops waiting on this upload.
        if (token == null || token.isBlank()) {
            controller.bufferedHttpSubmitted = false
            controller.publishState()
            return
        }
        // Give up if another turn took over or the buffered submit was cancelled meanwhile.
        if (controller.currentAudioTurn?.turnId != submittedTurnId || !controller.bufferedHttpSubmitted) {
            return
        }
        val previewText = controller.previewText
        // This relies on totalBytes matching the summed chunk sizes. A smaller value makes
        // arraycopy throw, which the Throwable branch below treats as a failed upload.
        val audioBytes = ByteArray(turn.totalBytes)
        var offset = 0
        turn.chunks.forEach { chunk ->
            System.arraycopy(chunk, 0, audioBytes, offset, chunk.size)
            offset += chunk.size
        }
        val rawDurationMs = System.currentTimeMillis() - turn.startedAtMillis
        // Clamped at zero in case the wall clock moved back. For example, a start of 5000 and a
        // now of 4990 gives 0 rather than -10.
        val durationMs = if (rawDurationMs < 0L) 0L else rawDurationMs
        val requestBody = ServerMessageCodec.json.encodeToString(
            BufferedTurnRequest.serializer(),
            BufferedTurnRequest(
                previewText = previewText,
                audioBase64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP),
                durationMs = durationMs,
                fallbackReason = reason,
                clientTurnId = submittedTurnId,
                inputLanguage = turn.inputLanguageCode,
                outputLanguage = turn.outputLanguageCode,
            ),
        )
        // The upload start is recorded before proof headers are fetched, so it comes before any
        // network failure handled below.
        controller.markUploadStarted(turn, "http", reason)
        val sid = controller.sessionId
        val trid = controller.sessionTraceId
        val httpSubmitFields = controller.buildTelemetryMap(turn) + mapOf("reason" to reason, "preview_len" to controller.previewText.length)
        controller.telemetry.logInfo("client.turn_http_submit_started", controller.deviceId, sid, trid, httpSubmitFields)
        try {
            // The proof headers are built from the same requestBody string, method and path that
            // createTurn sends. Any change to the body between the two calls would make them
            // disagree.
            val signedHeaders = controller.fetchProofHeaders(
                bearerToken = token,
                method = "POST",
                path = "/v1/turns",
                body = requestBody,
            )
            val response = controller.uploadClient.createTurn(
                deviceToken = token,
                deviceId = sessionInfo.deviceId,
                body = requestBody,
                clientHeaders = controller.integrity.toClientSecurityHeaders(),
                proofHeaders = signedHeaders,
            )
            // Passes the captured id rather than turn.turnId, consistent with the ownership
            // checks.
            controller.onHttpSubmitCompleted(response, submittedTurnId)
        } catch (error: ApiException) {
            // The failure is acted on only if this turn is still current and the buffered submit
            // is still flagged. Otherwise a newer turn owns the UI, and the error is only logged.
            val shouldHandle = controller.currentAudioTurn?.turnId == submittedTurnId && controller.bufferedHttpSubmitted
            if (shouldHandle) {
                controller.clearOwnedPreviewCacheAfterFailure(true)
                controller.logEvent("client.preview_discarded_after_http_submit_failed")
                // Falls back to PREVIEW_READY when a preview is still visible after the cache
                // clear, otherwise ERROR.
                controller.previewState = if (controller.hasVisiblePreview()) PreviewState.PREVIEW_READY else PreviewState.ERROR
                controller.phaseMessage = "整段上传失败，请重新说一次。"
                controller.errorCode = error.message
                controller.publishState()
                val httpFailSid = controller.sessionId
                val httpFailTrid = controller.sessionTraceId
                val failedFields = mapOf(
                    "reason" to reason,
                    "status_code" to error.code,
                    "error_code" to error.detail,
                    "message_text" to error.message,
                )
                controller.telemetry.logWarn("client.turn_http_submit_failed", controller.deviceId, httpFailSid, httpFailTrid, failedFields)
            } else {
                val httpFailSid = controller.sessionId
                val httpFailTrid = controller.sessionTraceId
                val discardedFields = mapOf(
                    "submitted_turn_id" to submittedTurnId,
                    "status_code" to error.code,
                    "error_code" to error.detail,
                )
                controller.telemetry.logWarn("client.turn_http_submit_error_discarded", controller.deviceId, httpFailSid, httpFailTrid, discardedFields)
            }
        } catch (error: Throwable) {
            // A cancelled upload (a new turn, or the service going away) is no failure to show.
            if (error is CancellationException) throw error
            // Uses the same ownership test and UI update as the API branch. Here telemetry logs
            // the throwable as an error, without status or error-code fields.
            val shouldHandle = controller.currentAudioTurn?.turnId == submittedTurnId && controller.bufferedHttpSubmitted
            if (shouldHandle) {
                controller.clearOwnedPreviewCacheAfterFailure(true)
                controller.logEvent("client.preview_discarded_after_http_submit_failed")
                controller.previewState = if (controller.hasVisiblePreview()) PreviewState.PREVIEW_READY else PreviewState.ERROR
                controller.phaseMessage = "整段上传失败，请重新说一次。"
                controller.errorCode = error.message
                controller.publishState()
                val httpFailSid = controller.sessionId
                val httpFailTrid = controller.sessionTraceId
                val failedFields = mapOf("reason" to reason)
                controller.telemetry.logError("client.turn_http_submit_failed", error, controller.deviceId, httpFailSid, httpFailTrid, failedFields)
            } else {
                val httpFailSid = controller.sessionId
                val httpFailTrid = controller.sessionTraceId
                val discardedFields = mapOf("submitted_turn_id" to submittedTurnId)
                controller.telemetry.logWarn("client.turn_http_submit_error_discarded", controller.deviceId, httpFailSid, httpFailTrid, discardedFields)
            }
        }
    }
}
