/*
 * Checks that the materials screen, opened on the store-templates section for a store created
 * straight in server state, saves a template draft and then saves it again. The owner edits the
 * title and taps save twice. Between the saves the test waits both for the draft under the key
 * "storeId:store-template-1" and for the sync toast, so the second tap comes only after the first
 * round trip has been handled. The stored version and fields are then read directly from the
 * server state.
 */
package com.elvozo.app.nativeapp.marketing

import android.widget.EditText
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeMaterialsActivity
import com.elvozo.app.nativeapp.admin.AdminConsole
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.server.materials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** STORE-22: the store marketing hub's template section saves a store's template draft, twice. */
@RunWith(RobolectricTestRunner::class)
class NativeMaterialsTest {
    private val console = AdminConsole()

    @After fun stop() { AuthStore.clear(console.app); console.shutdown() }

    @Test fun savesStoreTemplateDraft() {
        val owner = console.user("13900000004", "店主丙").also(console::signIn)
        val store = console.server.state.createStore(owner.id, "幸运彩票店")
        val intent = NativeMaterialsActivity.intent(console.app, "store-templates", store.id, store.name)
        val screen = Robolectric.buildActivity(NativeMaterialsActivity::class.java, intent).setup().get()
        console.tap(screen, "编辑盛大开业")
        console.shows(screen, "保存草稿")
        val title = screen.window.decorView.tree().filterIsInstance<EditText>().first { it.contentDescription == "标题" }
        title.setText("盛大开业·全场有礼")
        console.tap(screen, "保存草稿")
        // The key joins the store id with the template id, so only a draft for this store
        // satisfies the wait.
        console.until("the first save") { console.server.state.materials.drafts["${store.id}:store-template-1"] != null }
        // Waiting for the toast as well means the screen has handled the first response before the
        // title is edited again.
        console.until("the button back") { console.toasts().contains("模板草稿已跨设备同步") }
        // The second save sends the version the first one returned.
        title.setText("盛大开业·再会")
        console.tap(screen, "保存草稿")
        // Version 2 shows the server took the second save as a new version of the same draft key,
        // not as a separate draft.
        console.until("the second save") { console.server.state.materials.drafts["${store.id}:store-template-1"]!!.version == 2L }
        assertEquals("盛大开业·再会", console.server.state.materials.drafts["${store.id}:store-template-1"]!!.draft.getString("title"))
        // The footer was never typed, so matching the store name given at creation shows the draft
        // is filled from the store's own data.
        assertEquals("幸运彩票店", console.server.state.materials.drafts["${store.id}:store-template-1"]!!.draft.getString("footer"))
    }
}
