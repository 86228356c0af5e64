/*
 * Orders ScannerInfo entries by description, using compareValues.
 */
package com.sydelio.hardware.barcode

private class ValueComparator : Comparator<ScannerInfo> {
    override fun compare(o1: ScannerInfo, o2: ScannerInfo) = compareValues(o1.description, o2.description)
}
