/*
 * Opens home as alice with one store of her own and one of bob's, then asks MainActivity to open
 * the store feature. The resulting tab must select her store, and its manage control must launch
 * the store screen with that store's id.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.MainActivity
import com.elvozo.app.nativeapp.NativeStoreActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** LIST-02, LIST-10: the catalog key "store" opens the home screen's store tab, the owner's workbench. */
class HomeStoreTabTest : HomeTestBase() {
    @Test fun storeKeyOpensTheWorkbenchWhoseRowOpensTheStore() {
        // bob's store exists so that the selected id is checked against a store that is not
        // alice's.
        server.state.createStore(bob.id, "别家彩票站")
        val store = server.state.createStore(alice.id, "幸运彩票站")
        val home = openHome()
        assertTrue(MainActivity.requestFeature(home, "store"))
        val tab = Robolectric.buildActivity(ConversationListActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val panel = tab.window.decorView.find<NativeStorePanel>()
        until("the store") { panel.isShown && panel.all().any { (it as? android.widget.TextView)?.text == "幸运彩票站" } }
        assertEquals(store.id, panel.selectedStoreId)
        // The manage control is found by its content description, not its text.
        panel.all().first { it.contentDescription == "门店管理" }.performClick()
        val opened = shadowOf(tab).nextStartedActivity
        assertEquals(NativeStoreActivity::class.java.name, opened.component?.className)
        assertEquals(store.id, opened.getLongExtra("managed_store_id", 0L))
    }
}
