/*
 * Cancels the engine only if its sequence still equals the captured request number.
 */
package com.elvozo.app.nativeapp

internal class CancelIfCurrent(
    private val current: Int,
    private val engine: NativeDesktopMagicEngine
) : Runnable {
    override fun run() {
        if (current == engine.sequence) engine.cancel()
    }
}
