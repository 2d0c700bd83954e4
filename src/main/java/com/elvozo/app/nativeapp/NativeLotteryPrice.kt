/*
 * Holds one price as a whole number of cents.
 */
package com.elvozo.app.nativeapp

internal data class NativeLotteryPrice(val amountCents: Long)
