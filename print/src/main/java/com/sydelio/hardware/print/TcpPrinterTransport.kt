package com.sydelio.hardware.print

import co.touchlab.kermit.Logger
import com.sydelio.hardware.print.model.PrintResult
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Raw byte writer over TCP/IP, defaulting to port 9100 (RAW).
 *
 * A fresh TCP connection is opened per call.
 */
class TcpPrinterTransport {

    private val logger = Logger.withTag("TcpPrinterTransport")

    /**
     * Send [bytes] to the printer at [host]:[port], then read
     * an optional status response.
     *
     * - [connectTimeoutMs] — how long to wait for the TCP
     * handshake.
     * - [readTimeoutMs] — socket read timeout set after
     * connecting; the status read uses its own 2 s timeout.
     */
    suspend fun sendToPrinter(
        host: String,
        port: Int = 9100,
        bytes: ByteArray,
        connectTimeoutMs: Int = 5_000,
        readTimeoutMs: Int = 10_000,
    ): PrintResult = withContext(Dispatchers.IO) {
        // Created unconnected so that connect can apply connectTimeoutMs.
        val socket = Socket()
        try {
            socket.connect(
                InetSocketAddress(host, port),
                connectTimeoutMs,
            )
            socket.soTimeout = readTimeoutMs

            val out = socket.getOutputStream()
            out.write(bytes)
            out.flush()

            // Read an optional status response; a silent
            // printer is not an error.
            try {
                socket.soTimeout = 2000
                val inp = socket.getInputStream()
                val buf = ByteArray(64)
                val n = inp.read(buf)
                // read returns -1 when the printer closes without replying. Both that and any
                // reply give Success.
                if (n > 0) {
                    val status = buf.copyOf(n)
                    // Bytes are logged as space-separated hex, e.g. 0x12 0x00.
                    logger.i { "Printer status response: ${status.joinToString(" ") { "0x%02X".format(it) }}" }
                    logStatus(status)
                } else PrintResult.Success
            } catch (e: SocketTimeoutException) {
                logger.d { "No status response from printer (timeout)" }
                PrintResult.Success
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a print error.
            throw e
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is caught before IOException, its supertype, so a connect
            // timeout gets its own message.
            PrintResult.Error("Connection timed out: ${e.message}", e)
        } catch (e: IOException) {
            PrintResult.Error("Network error: ${e.message}", e)
        } catch (e: Exception) {
            PrintResult.Error("Print failed: ${e.message}", e)
        } finally {
            // Closed on every path, including errors and cancellation.
            socket.close()
        }
    }

    /**
     * The status bytes are only logged. They never change the result.
     */
    private fun logStatus(bytes: ByteArray): PrintResult {
        logger.i { "Printer status (${bytes.size} bytes): ${bytes.joinToString(" ") { "0x%02X".format(it) }}" }
        return PrintResult.Success
    }
}
