package com.sydelio.hardware.nfc

/** The ACS tap source, with its polling loop started. */
fun startedAcsNfcTapSource(): NfcTapSource = AcsNfcTapSource().apply { start() }

/** The reader service for when reader support is off. */
fun noopNfcReaderService(): NfcReaderService = NoopNfcReaderService
