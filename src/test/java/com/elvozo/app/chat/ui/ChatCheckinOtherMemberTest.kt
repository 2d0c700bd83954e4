/*
 * Shows that an open chat's check-in card follows another member's check-in pushed live: Bob
 * creates and signs a check-in over HTTP, and the card count goes from 0 to 1.
 */
package com.elvozo.app.chat.ui

import android.widget.TextView
import org.json.JSONObject
import org.junit.Test

/** Another member's sign-in changes the check-in card in a chat that is open. */
class ChatCheckinOtherMemberTest : ChatScreenSupport() {
    @Test
    fun otherMembersCheckinUpdatesOpenCard() {
        val group = groupOfThree()
        val chat = openAsAlice(group.id)
        // The socket must be up first, or Bob's changes could not reach the open chat live.
        waitUntil("socket up") { alice.id in server.connectedUsers() }
        val checkin = bobApi("POST", "/api/business/conversations/${group.id}/checkins", JSONObject()).getJSONObject("checkin").getLong("id")
        waitUntil("card") { chat.findView<TextView> { it.text == "0人已签到" && it.isShown } != null }

        bobApi("POST", "/api/business/conversations/${group.id}/checkins/$checkin/check-in", JSONObject())
        waitUntil("card counts Bob") { chat.findView<TextView> { it.text == "1人已签到" && it.isShown } != null }
    }
}
