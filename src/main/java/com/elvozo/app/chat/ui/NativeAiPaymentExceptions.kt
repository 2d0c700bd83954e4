/*
 * Outcomes of a recommendation payment command that are not a result: the payment is still being
 * confirmed (PAYMENT_PENDING), or it ended without being paid (any other PAYMENT_ code).
 */
package com.elvozo.app.chat.ui

internal class PaymentPendingException(message: String) : Exception(message)

internal class PaymentTerminalException(message: String) : Exception(message)
