/*
 * Wraps the activity's openTicketSelection call as a no-argument function value.
 */
package com.elvozo.app.nativeapp

private class OpenTicketSelectionAction(
    private val receiver: NativeCalculatorActivity
) : () -> Unit {
    override fun invoke() = receiver.openTicketSelection()
}
