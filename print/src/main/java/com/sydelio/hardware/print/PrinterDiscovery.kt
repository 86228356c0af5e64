package com.sydelio.hardware.print

import com.sydelio.hardware.print.model.Printer
import com.sydelio.hardware.print.model.PrinterDriver
import javax.print.PrintServiceLookup
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/** Finds the printers that the OS print system offers. */
class PrinterDiscovery {
    /** Each print service, as a System printer named by its service name; none found within [timeout] gives none. */
    fun discoverPrinters(timeout: Duration): Flow<Printer> = flow {
        // runInterruptible lets the timeout interrupt the blocking lookup. On timeout the null
        // becomes an empty array, so the flow completes without emitting.
        val services = withTimeoutOrNull(timeout) {
            // A null flavor and null attributes ask for every service.
            runInterruptible(Dispatchers.IO) { PrintServiceLookup.lookupPrintServices(null, null) }
        }.orEmpty()
        for (service in services) {
            emit(Printer(name = service.name, identifier = service.name, driver = PrinterDriver.System))
        }
    }
}
