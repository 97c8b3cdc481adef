package com.talvifen.hub.bridge

/**
 * Hands a finished report to the host (e.g. a document picker). [onResult] receives the result
 * message once the export ends, successfully or not.
 */
fun interface ReportExporter {
    fun export(json: String, suggestedName: String, onResult: (String) -> Unit)
}
