/*
 * Lists the three link kinds a printer connection can use.
 */
package com.sydelio.hardware.print.model

enum class ConnectionType {
  Network,

  Bluetooth,

  Usb,
}
