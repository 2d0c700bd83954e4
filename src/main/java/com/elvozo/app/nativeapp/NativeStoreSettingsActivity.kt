/*
 * A store's alliance group-buy settings: the store-wide switch and each member's own switch (the
 * owner's follows the store switch), as NativeStoreManagementData reads and patches them. Opened
 * with the store in extra managed_store_id; nothing in the app starts it yet.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class NativeStoreSettingsActivity : Activity() {
    companion object {
        fun intent(context: Context, storeId: Long): Intent =
            Intent(context, NativeStoreSettingsActivity::class.java).putExtra(NativeStoreAccess.EXTRA_STORE_ID, storeId)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val api by lazy { NativeApiClient(this) }
    private val taskSession = NativeTaskSession()
    /**
     * Read from the extra in onCreate; an intent without it leaves 0, which then goes into every
     * request path.
     */
    private var storeId = 0L
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeId = intent.getLongExtra(NativeStoreAccess.EXTRA_STORE_ID, 0L)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(24)) }
        setContentView(ScrollView(this).apply { appBackgroundColor { AppColors.page }; addView(content) })
        load()
    }

    override fun onDestroy() {
        taskSession.cancel(); scope.cancel()
        super.onDestroy()
    }

    /**
     * Reads the store's alliance state and redraws the page; non-managers get only the status
     * lines, managers also get the store switch and the member list.
     */
    private fun load() {
        val token = taskSession.begin()
        content.removeAllViews()
        content.addView(line("正在读取门店设置…"))
        scope.launch {
            try {
                // The three requests run one after another; parse merges profile, store list and
                // access reply into one state for storeId, and a failure in any of them lands in
                // the catches below.
                val state = NativeStoreManagementData.parse(api.request("/api/business/account/profile"),
                    api.request("/api/business/stores"), api.request("/api/business/stores/$storeId/alliance-buy-access"), storeId)
                // Dropped when a newer load began while the requests were running.
                if (!taskSession.isCurrent(token)) return@launch
                content.removeAllViews()
                content.addView(line("${state.profile.name} · 联盟合买", bold = true))
                content.addView(line(if (state.profile.allianceBuyEnabled) "门店联盟合买：已开启" else "门店联盟合买：未开启"))
                // addView returns Unit, so this draws the notice and ends the launch in one
                // expression.
                if (!state.canManageAlliance) return@launch content.addView(line("只有店主可以修改联盟合买设置"))
                // Label and patch both come from the state read by this load, so the patch always
                // asks for the opposite of what the page shows.
                content.addView(button(if (state.profile.allianceBuyEnabled) "关闭门店联盟合买" else "开启门店联盟合买") {
                    patch(NativeStoreManagementData.allianceStorePatch(!state.profile.allianceBuyEnabled))
                })
                // The member dialog is built from the same snapshot this load drew.
                content.addView(button("成员权限") { showMembers(state) })
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                if (taskSession.isCurrent(token)) showError(error.error.message)
            } catch (error: Exception) {
                if (taskSession.isCurrent(token)) showError(error.message ?: "门店设置读取失败")
            }
        }
    }

    private fun showMembers(state: NativeStoreManagementState) {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        state.allianceMembers.forEach { member ->
            list.addView(CheckBox(this).apply {
                // The owner row is marked as following the store switch.
                text = if (member.owner) "${member.name}（店主，随门店开关）" else member.name
                // Disabled for the owner, whose setting moves with the store switch rather than on
                // its own.
                isChecked = member.enabled; isEnabled = !member.owner
                // Every tick change sends its own patch at once; there is no batch save.
                setOnCheckedChangeListener { _, checked ->
                    try {
                        // allianceMemberPatch can throw IllegalArgumentException for a member it
                        // refuses; that is caught here and shown as a toast instead of crashing
                        // the click.
                        patch(NativeStoreManagementData.allianceMemberPatch(member, checked))
                    } catch (error: IllegalArgumentException) {
                        toast(error.message ?: "成员设置无效")
                    }
                }
            })
        }
        // The positive button has no listener, so it only closes the dialog; every change has
        // already been sent.
        AlertDialog.Builder(this).setTitle("成员联盟合买权限")
            .setView(NativeStoreSettingsDialogScroller(this).apply { addView(list) })
            .setPositiveButton("完成", null).show()
    }

    /**
     * Sends one alliance-access patch for storeId; on success it toasts and runs load, which
     * redraws the page behind any open member dialog.
     */
    private fun patch(body: JSONObject) {
        scope.launch {
            try {
                api.request("/api/business/stores/$storeId/alliance-buy-access", "PATCH", body)
                toast("设置已保存")
                load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                toast(error.error.message)
            } catch (error: Exception) {
                toast(error.message ?: "设置保存失败")
            }
        }
    }

    /**
     * Replaces the page with the message and a retry button that calls load again.
     */
    private fun showError(message: String) {
        content.removeAllViews()
        content.addView(line(message))
        content.addView(button("重试") { load() })
    }
}
