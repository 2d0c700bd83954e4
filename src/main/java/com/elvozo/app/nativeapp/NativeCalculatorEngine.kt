/*
 * Integer power by repeated multiplication; non-positive exponents return 1.
 */
package com.elvozo.app.nativeapp

internal fun Int.powInt(exponent: Int): Int {
    var result = 1
    for (step in 0 until exponent) {
        result *= this
    }
    return result
}
