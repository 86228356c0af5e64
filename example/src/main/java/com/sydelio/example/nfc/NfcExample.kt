package com.sydelio.example.nfc

import com.sydelio.hardware.nfc.startedAcsNfcTapSource
import com.sydelio.stubs.AcsReaderStandIn
import java.util.HexFormat
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

/** Taps each UID given as an argument on the stand-in ACS reader and prints what the tap source emits. */
fun main(args: Array<String>) {
    AcsReaderStandIn.install()
    val source = startedAcsNfcTapSource()
    runBlocking {
        // Subscribed before any tap, and take stops after one tap per argument so join returns.
        val printer = launch(start = CoroutineStart.UNDISPATCHED) { source.taps.take(args.size).collect { println("tap: $it") } }
        for (uid in args) AcsReaderStandIn.tap(HexFormat.of().parseHex(uid))
        printer.join()
    }
    exitProcess(0)
}
