package com.sydelio.hardware.barcode

import co.touchlab.kermit.Logger
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Detects whether the **CoreScanner** service is installed and running on the machine,
 * by choosing the OS-appropriate check:
 *
 * - **Linux** — looks for the `cscore` binary, then reads `/proc` to see if it's running.
 * - **Windows** — asks Windows' service controller (`sc.exe query CoreScanner`) whether the
 *   `CoreScanner` service is running.
 * - **macOS / anything else** — `Unknown`; there is no check for those OSes.
 *
 * `Unknown` means "we couldn't tell" (an OS other than Linux/Windows, or a check that failed or
 * came back in a way we can't read) — not "probably fine".
 */
object CoreScannerDetector {

    private val log = Logger.withTag("CoreScannerService")

    /** Where the CoreScanner daemon lives on Linux, and the process table to search for it. */
    private const val CSCORE_PATH = "/usr/bin/cscore"
    private const val PROC_DIR = "/proc"

    /** How long `sc.exe` may run before it is killed. */
    private const val SC_QUERY_TIMEOUT_SECONDS = 10L

    /** Checks whether the CoreScanner service is installed and running, for the current OS. */
    fun detect(): CoreScannerStatus {
        // A missing os.name becomes an empty string and falls through to Unknown; lowercasing lets
        // "Linux" and "Windows 10" match.
        val osName = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            osName.startsWith("linux") -> detectFromProc(File(CSCORE_PATH), File(PROC_DIR))
            osName.startsWith("windows") -> queryWindows()
            else -> CoreScannerStatus.Unknown
        }
    }

    /**
     * Linux: is the CoreScanner daemon installed, and is that same binary currently running?
     *
     * Running processes are matched by [cscoreBinary]'s *filename*. If `/proc/1/cmdline` can't be
     * read, the result is [CoreScannerStatus.Unknown] rather than a false "not running".
     */
    internal fun detectFromProc(cscoreBinary: File, procDir: File): CoreScannerStatus {
        if (!cscoreBinary.exists()) return CoreScannerStatus.NotInstalled

        // Probe read access before concluding anything: when process cmdlines can't be read,
        // a missing match means "couldn't look", not "that process isn't running".
        if (readCmdline(File(procDir, "1/cmdline")) == null) return CoreScannerStatus.Unknown

        // Only the filename is compared, so a binary named cscore from any directory counts as
        // running.
        val daemonCommand = cscoreBinary.name
        // Only all-digit entries are process directories. If procDir can't be listed, listFiles
        // gives null, which becomes an empty list and so NotRunning.
        val running =
            procDir.listFiles(FileFilter { it.name.all(Char::isDigit) })
                .orEmpty()
                .any { process -> matchesCommand(readCmdline(File(process, "cmdline")), daemonCommand) }

        return if (running) CoreScannerStatus.Running else CoreScannerStatus.NotRunning
    }

    /**
     * Whether [cmdline] (a process's NUL-separated argv, read by [readCmdline]) names the process
     * whose binary is [command]. Matches on the argv[0] *filename* rather than the full path, so the
     * check stays right whether the daemon was launched as the bare `cscore` or the full `/usr/bin/cscore`.
     */
    private fun matchesCommand(cmdline: ByteArray?, command: String): Boolean {
        if (cmdline == null) return false
        // With no NUL the whole string is argv0. An empty cmdline, as kernel threads have, gives
        // an empty name that can't match a non-empty command.
        val argv0 = cmdline.decodeToString().substringBefore('\u0000')
        return File(argv0).name == command
    }

    /**
     * A process that exits between listing and reading throws IOException here, and the null then
     * counts as no match.
     */
    private fun readCmdline(file: File): ByteArray? =
        try {
            file.readBytes()
        } catch (e: IOException) {
            null
        }

    /**
     * Asks Windows' service controller about the CoreScanner service, e.g.:
     *
     * ```
     *
     * SERVICE_NAME: CoreScanner
     * TYPE               : 10  WIN32_OWN_PROCESS
     * STATE              : 4  RUNNING
     * WIN32_EXIT_CODE    : 0  (0x0)
     * ```
     *
     * We use the bare `sc.exe` and let the OS resolve it against `PATH` rather than hard-coding a
     * particular drive letter. A failure to run it lands in `Unknown`.
     */
    private fun queryWindows(): CoreScannerStatus {
        val outputFile =
            try {
                File.createTempFile("sc-query", ".txt")
            } catch (e: IOException) {
                log.w(e) { "Couldn't create a file for sc.exe's output" }
                return CoreScannerStatus.Unknown
            }
        val output =
            try {
                // The output goes straight to a temp file rather than a pipe.
                val process =
                    ProcessBuilder("sc.exe", "query", "CoreScanner")
                        .redirectErrorStream(true)
                        .redirectOutput(outputFile)
                        .start()
                // waitFor returns false on timeout. The forced kill gets one more second to take
                // effect before Unknown is returned.
                if (process.waitFor(SC_QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS).not()) {
                    process.destroyForcibly().waitFor(1, TimeUnit.SECONDS)
                    log.w { "sc.exe didn't finish in $SC_QUERY_TIMEOUT_SECONDS s" }
                    return CoreScannerStatus.Unknown
                }
                outputFile.readText()
            } catch (e: IOException) {
                log.w(e) { "Couldn't run sc.exe" }
                return CoreScannerStatus.Unknown
            } finally {
                // This runs on every exit from the try, including the timeout and IOException
                // returns, so the temp file is deleted on those paths too.
                outputFile.delete()
            }
        val status = output.parseStatus()
        if (status == CoreScannerStatus.Unknown) {
            // Output without a STATE line couldn't be interpreted.
            log.w { "Unexpected sc.exe output: $output" }
        }
        return status
    }

    /**
     * Reads `sc.exe query CoreScanner`'s output: a `STATE … RUNNING` line means the service is on,
     * any other `STATE` line (stopped, start-pending, stop-pending) means installed-but-not-running,
     * and anything else — a missing-service error, say — tells us nothing definite.
     */
    internal fun String.parseStatus(): CoreScannerStatus =
        when {
            // Order matters: this RUNNING check must come before the bare STATE check below, or a
            // running service would read as NotRunning. "STATE : 4 RUNNING" gives Running; "STATE
            // : 1 STOPPED" gives NotRunning.
            Regex("""STATE\s*:\s*\d+\s+RUNNING""").containsMatchIn(this) -> CoreScannerStatus.Running
            Regex("""STATE\s*:""").containsMatchIn(this) -> CoreScannerStatus.NotRunning
            else -> CoreScannerStatus.Unknown
        }
}
