/*
 * Drives Alice's chat screen through the whole favourites flow. Bob's image is favourited from its
 * long-press menu and then checked in the server's favourites map. The list opened from the "+"
 * panel is clicked to copy the image into Alice's emoji library, and a long press on the same
 * entry removes it. Each UI step is followed by a wait on server state or on the latest toast,
 * because the next step depends on the result of the one before.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.elvozo.server.chat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** A favourited image shows under "+" → 收藏, from there it is added to my emoji, and a long press unfavourites it. */
class ChatFavoriteTest : ChatScreenSupport() {
    @Test
    fun favouriteImageIsListedAndAddedToMyEmoji() {
        // Bob opens the direct conversation so Alice has a chat to open; every later step uses
        // this id.
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        bobSendsImage(cid, Color.GREEN, "bob-fav")
        signIn(alice)
        val chat = open(cid)
        waitUntil("image") { chat.shown().any { it.messageType == "image" } }

        chat.menu(chat.shown().first { it.messageType == "image" }, "收藏")
        // Each favourite's first element must be Alice's id, and hers alone, so exactly one
        // favourite by her passes. The copy is taken under the state lock.
        waitUntil("favourite on the server") { synchronized(server.state) { server.state.chat.favorites.values.toList() }.map { it.first } == listOf(alice.id) }
        chat.view<View> { it.contentDescription == "更多" }.performClick()
        waitUntil("favourites item") { chat.findView<TextView> { it.text == "收藏" && it.isShown } != null }
        (chat.view<TextView> { it.text == "收藏" && it.isShown }.parent as View).performClick()
        waitUntil("favourite list") { (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.isShowing == true }
        val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals(1, list.items.size)
        // The entry starts with the sender's name and a full-width colon, so "Bob：[image]" checks
        // both who sent the message and its type.
        assertTrue(list.items[0].toString(), list.items[0].toString().startsWith("Bob：[image]"))

        list.clickOnItem(0)
        waitUntil("added to my emoji") { ShadowToast.getTextOfLatestToast() == "已添加到表情" }
        // Items are summed across all emoji libraries, so exactly one copied image passes
        // whichever library holds it.
        assertEquals(1, synchronized(server.state) { server.state.chat.emojiLibraries.values.sumOf { it.items.size } })

        // A long press on it takes it off the list.
        val again = dialogAfter { chat.plusItem("收藏") }
        // The list's long-click listener is invoked directly for position 0. The confirmation
        // dialog it opens is then accepted with its positive button.
        dialogAfter { again.listView.onItemLongClickListener.onItemLongClick(again.listView, null, 0, 0L) }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("unfavourited") { ShadowToast.getTextOfLatestToast() == "已取消收藏" }
        assertTrue(synchronized(server.state) { server.state.chat.favorites.isEmpty() })
    }
}
