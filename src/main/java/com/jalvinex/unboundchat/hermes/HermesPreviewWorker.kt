/*
 * Runs as a WorkManager job that rebuilds a relay event from the work input, checks it, and then
 * publishes, defers, or only records telemetry. Any malformed input records "stale_work" and
 * returns success, so WorkManager does not run it again. Publishing goes through
 * PublicationPipeline, which uses HermesPreviewEngine to build the preview. Afterwards
 * pipeline.status() chooses the result: "publication_pending" gives failure, a retryable network
 * status gives retry, and anything else gives success.
 */
package com.jalvinex.unboundchat.hermes

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.preview.DiagnosticsRecorder
import app.preview.PreviewJob
import app.preview.PreviewNotifier
import preview.PreviewTelemetry
import preview.PublicationPipeline
import preview.PublicationState
import app.preview.RetryPolicy

class HermesPreviewWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    /**
     * The engine and the pipeline belong to this worker instance; onStopped releases the engine
     * and cancels the pipeline.
     */
    private val engine = HermesPreviewEngine(context.applicationContext)
    private val publicationState = PublicationState()
    private val pipeline =
        PublicationPipeline(
            DiagnosticsRecorder.sessionFor(context),
            publicationState,
            PreviewNotifier(context),
            { System.currentTimeMillis() },
        )

    override fun onStopped() {
        engine.release()
        pipeline.cancel()
    }

    override fun doWork(): Result {
        val diagnostics = DiagnosticsRecorder.sessionFor(applicationContext)
        // Work that has no generation is treated as stale and is not processed.
        val generation = inputData.getString("generation") ?: run {
            PreviewTelemetry.record(diagnostics, "stale_work", now = System.currentTimeMillis())
            return Result.success()
        }
        // When the key is absent this is -1, and that value still reaches PreviewJob and
        // RetryPolicy.
        val receivedAt = inputData.getLong("receivedAt", -1L)
        // An absent key becomes null and later counts as false; a value that is not a Boolean,
        // such as the string "true", ends the work as stale.
        val e2e = when (val value = inputData.keyValueMap["e2e_v1"]) {
            null -> null
            is Boolean -> value
            else -> {
                PreviewTelemetry.record(diagnostics, "stale_work", now = System.currentTimeMillis())
                return Result.success()
            }
        }
        // Through the inline mapNotNull, any value other than a String outside the bookkeeping
        // keys returns from doWork as stale work.
        val rawValues =
            inputData.keyValueMap.mapNotNull { (key, value) ->
                // Bookkeeping keys of the work request are not part of the relay event.
                if (
                    key == "e2e_v1" ||
                    key == "receivedAt" ||
                    key == "generation"
                ) {
                    return@mapNotNull null
                }
                val text = value as? String ?: run {
                    PreviewTelemetry.record(diagnostics, "stale_work", now = System.currentTimeMillis())
                    return Result.success()
                }
                key to text
            }.toMap()
        val signal = HermesEventParser.parseRelayEvent(rawValues)
            ?.copy(e2e = e2e == true) ?: run {
            PreviewTelemetry.record(diagnostics, "stale_work", now = System.currentTimeMillis())
            return Result.success()
        }
        val job = PreviewJob(signal, generation, receivedAt)
        // Publishing needs a running worker and either a known gateway or an e2e signal. A stopped
        // worker only records "stale_work". A running worker with a non-e2e signal from an unknown
        // gateway is deferred.
        if (isStopped || (!diagnostics.hasGateway(signal.gatewayId) && !job.signal.e2e)) {
            if (!isStopped) pipeline.defer(job) else PreviewTelemetry.record(
                diagnostics,
                "stale_work",
                now = System.currentTimeMillis(),
            )
        } else {
            pipeline.publish(
                job = job,
                isPublishable = {
                    diagnostics.accepts(job)
                },
                lastOutcome = { engine.lastOutcome },
                build = {
                    engine.fetchPreview(
                        job,
                        diagnostics.account(),
                    )
                },
            )
        }
        // The status is read after publish or defer. The pending case returns failure so that
        // WorkManager does not reschedule this request.
        return if (pipeline.status() == "publication_pending") {
            Result.failure()
        } else if (
            !isStopped &&
            RetryPolicy.shouldRetryNetwork(
                pipeline.status(),
                runAttemptCount,
                receivedAt,
                System.currentTimeMillis(),
            )
        ) {
            // Retry is chosen only while the worker is not stopped, and RetryPolicy decides from
            // the status, the attempt count and the time elapsed since receivedAt.
            Result.retry()
        } else {
            Result.success()
        }
    }
}
