/*
 * Returns the negated orientation angle of a zxing result, within 0..359 degrees, or null when
 * absent.
 */
package com.sydelio.hardware.barcode

import com.google.zxing.Result
import com.google.zxing.ResultMetadataType

fun getOrientation(result: Result) =
    (result.resultMetadata?.get(ResultMetadataType.ORIENTATION) as? Int)?.negateAngle()

private fun Int.negateAngle() = (360 - (this % 360)) % 360
