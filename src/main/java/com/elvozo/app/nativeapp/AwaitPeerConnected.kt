/*
 * Suspends, polling every 150 ms, until the peer connection is CONNECTED, then returns true.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.delay
import org.webrtc.PeerConnection

internal suspend fun awaitPeerConnected(peer: PeerConnection): Boolean {
    while (peer.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) {
        // A FAILED state ends the wait with IllegalStateException.
        if (peer.connectionState() == PeerConnection.PeerConnectionState.FAILED) error("直播媒体连接失败")
        delay(150)
    }
    return true
}
