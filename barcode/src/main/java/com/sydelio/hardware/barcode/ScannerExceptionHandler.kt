/*
 * Coroutine exception handler that logs uncaught scanner coroutine failures through the manager's
 * logger.
 */
package com.sydelio.hardware.barcode

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs failures of scanner coroutines as errors.
 */
private class ScannerExceptionHandler(private val service: JposBarcodeScannerManager) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        // Only logs: it neither rethrows nor restarts anything, so the failed coroutine stays
        // finished.
        service.log.e(exception) { "Scanner work failed" }
    }
}
