package preview

/** EventLog under the name HermesPreviewWorker uses. */
internal typealias PreviewTelemetry = app.preview.EventLog
