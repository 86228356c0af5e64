package com.sydelio.hardware.print

/** Layout of a commercial-report summary. */
enum class CommercialReportStyle { ByCommodity, ByTicket }
