/*
 * Checks that a recommendation forwarded by one user into a group chat arrives there as a share
 * card. The server, the users alice and bob, and helpers such as waitUntil, open and
 * serverMessages come from ChatScreenSupport. The recommendation is inserted straight into server
 * state as alice's, and a group holding both users is created. Bob opens the card, chooses the
 * group in the target spinner and sends it. The single stored message must carry platform_share
 * metadata of kind manual with the recommendation's id, and the opened chat must show a
 * NativePlatformShare.CardView.
 */
package com.elvozo.app.nativeapp.reco

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.elvozo.app.chat.ui.ChatScreenSupport
import com.elvozo.app.nativeapp.NativePlatformShare
import com.elvozo.app.nativeapp.NativeRecommendationActivity
import com.elvozo.server.RecoRecommendation
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import com.elvozo.server.reco
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** RECO: a reader forwards a recommendation into a group chat; the chat shows the card. */
class RecommendationChatShareTest : ChatScreenSupport() {
    /**
     * Gathers the shown views of the activity and of every showing dialog, with dialogs after the
     * activity. Controls that live in dialogs are therefore found too. The inner views(it) is the
     * one-argument overload, not this extension.
     */
    private fun Activity.views(): List<View> =
        (listOf(window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap { views(it) }.filter { it.isShown }

    private fun Activity.tap(text: String) {
        // Waits for a shown, enabled TextView with exactly this text. The click then goes to the
        // last match, which is the one in the newest dialog when both windows have it.
        waitUntil("\"$text\"") { views().any { it is TextView && it.text.toString() == text && it.isEnabled } }
        views().last { it is TextView && it.text.toString() == text }.performClick()
        // Idling runs whatever the click posted to the main thread before the next step looks at
        // the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aRecommendationIsForwardedIntoAGroupAndShownThereAsACard() {
        val body = JSONObject().put("lottery", "fc3d").put("issue", "2026101").put("title", "转发到群的推荐")
            .put("content", "看好小号").put("playKey", "定位独胆").put("numbers", "1位：1 | 2位：2 | 3位：3").put("priceCoins", 0)
        val row = RecoRecommendation(server.state.newId("recommendation"), alice.id, body, server.state.now())
            .also { server.state.reco.recommendations[it.id] = it }
        val group = server.state.createGroup("彩友群", listOf(alice.id, bob.id))
        signIn(bob)
        val center = Robolectric.buildActivity(NativeRecommendationActivity::class.java,
            NativeRecommendationActivity.intent(app, "manual-recommend")).setup().get()
        waitUntil("the list") { center.views().any { it is TextView && it.text.toString() == "转发到群的推荐" } }
        // The title line has no click listener, so the walk climbs parents to the first view that
        // has one, which is the card.
        generateSequence(center.views().first { it is TextView && it.text.toString() == "转发到群的推荐" }) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()
        center.tap("转发")
        val targets = center.views().filterIsInstance<Spinner>().first { it.contentDescription == "选择聊天室或好友" }
        waitUntil("the rooms and friends") { targets.adapter != null }
        // The adapter is searched for the group's entry by its displayed label. first throws if
        // the group is not offered.
        targets.setSelection((0 until targets.adapter.count).first { targets.adapter.getItem(it) == "聊天室 · 彩友群" })
        shadowOf(Looper.getMainLooper()).idle()
        center.tap("发送卡片")
        // One text confirms both the delivery to the group and the 5-coin reward, so a single wait
        // covers both.
        waitUntil("the delivery and reward") { center.views().any { it is TextView && it.text.toString() == "卡片已发送到 彩友群，5 彩币已到账" } }
        // single fails if sending stored no message in the group, or more than one.
        val sent = serverMessages(group.id).single()
        val share = sent.metadata.getJSONObject("platform_share")
        assertEquals("manual", share.getString("kind"))
        assertEquals(row.id, share.getLong("id"))

        val chat = open(group.id)
        waitUntil("the card in the chat") { chat.findView<NativePlatformShare.CardView> { it.isShown } != null }
    }
}
