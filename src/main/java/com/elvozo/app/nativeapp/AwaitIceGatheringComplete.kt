/*
 * Suspends, polling every 100 ms, until ICE gathering state reaches COMPLETE.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.delay
import org.webrtc.PeerConnection

internal suspend fun awaitIceGatheringComplete(peer: PeerConnection) {
    while (peer.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE)
        delay(100)
}
