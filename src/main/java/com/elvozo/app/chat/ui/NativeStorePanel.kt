/*
 * Builds a vertical store-owner dashboard: a header with a refresh button, then a scrolling body
 * that holds a store card, a per-store business section and a fixed list of marketing tools. The
 * store card and business section are rebuilt together, either by renderStore for a selected store
 * or by showState for loading, login and error cards. loadStores runs on the supplied scope. It
 * reads the account profile and the store list, filters them through NativeStoreAccess, keeps the
 * selection in selectedStoreId, and then renders. Every entry goes through open, which starts the
 * target activity only when AuthStore holds a token; otherwise it starts MainActivity.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.elvozo.app.MainActivity
import com.elvozo.app.R
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeApiClient
import com.elvozo.app.nativeapp.NativeApiException
import com.elvozo.app.nativeapp.NativeErrorKind
import com.elvozo.app.nativeapp.NativeGroupBuyActivity
import com.elvozo.app.nativeapp.NativeMagicActivity
import com.elvozo.app.nativeapp.NativeMarketingVideoActivity
import com.elvozo.app.nativeapp.NativeMaterialsActivity
import com.elvozo.app.nativeapp.NativeReconciliationActivity
import com.elvozo.app.nativeapp.NativeReconciliationStore
import com.elvozo.app.nativeapp.NativeStoreAccess
import com.elvozo.app.nativeapp.NativeStoreActivity
import com.elvozo.app.nativeapp.NativeVideoPickerActivity
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Store-owner dashboard panel: authorized store selection, store business entries and marketing tools. */
class NativeStorePanel(
    private val host: Activity,
    private val scope: CoroutineScope,
    initialStoreId: Long
) : LinearLayout(host) {
    /**
     * Holds only the title row; applyInsets adds the top inset as padding here, so the dark green
     * background also fills the inset area.
     */
    private val header = LinearLayout(host)
    /**
     * Both storeCard and management are cleared and refilled on every render, so management stays
     * empty while any status card is shown.
     */
    private val storeCard = LinearLayout(host)
    private val management = LinearLayout(host)
    private val api = NativeApiClient(host)
    /**
     * Reset to empty at the start of each load, so the switch dialog lists only stores from the
     * latest completed load.
     */
    private var stores: List<NativeReconciliationStore> = emptyList()
    /**
     * Null whenever a status card is shown; the business rows read it again on click, so a row
     * tapped after the store is cleared does nothing.
     */
    private var currentStore: NativeReconciliationStore? = null
    /**
     * The only in-flight load; loadStores checks isActive on it to skip a duplicate request unless
     * forced.
     */
    private var loadJob: Job? = null

    /**
     * Kept across reloads so the same store can be selected again after a refresh; set to 0 when
     * there is no token.
     */
    var selectedStoreId = initialStoreId
        private set

    /**
     * Getters, so the theme colour is read each time a view is built rather than captured once.
     */
    private val green get() = AppColors.accent
    private val ink get() = AppColors.text
    private val muted get() = AppColors.muted

    /**
     * Converts dp to pixels and truncates, for example 16 at density 2.75 gives 44.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

    private fun text(value: String, size: Int, color: () -> Int = { ink }, bold: Boolean = false) =
        TextView(host).apply {
            text = value; textSize = size.toFloat(); appTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    private fun shape(color: Int = AppColors.panel) = GradientDrawable().apply {
        setColor(color); cornerRadius = 16.dp().toFloat()
    }

    /**
     * Gives the view a ripple drawn over the rounded panel shape, and makes it focusable so the
     * row can be reached without touch.
     */
    private fun press(view: View, action: () -> Unit) {
        view.isClickable = true
        view.isFocusable = true
        view.appBackground {
            RippleDrawable(ColorStateList.valueOf(0x20177E67), shape(), null)
        }
        view.setOnClickListener { action() }
    }

    /**
     * The icon is hidden from accessibility and the row's description is set to its title, so a
     * screen reader announces the title for the whole row.
     */
    private fun row(s: String, detail: String, icon: Int, action: () -> Unit) =
        LinearLayout(host).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = 64.dp(); setPadding(16.dp(), 12.dp(), 16.dp(), 12.dp())
            addView(ImageView(host).apply {
                setImageResource(icon); appImageTint { green }; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(24.dp(), 24.dp()).apply { rightMargin = 13.dp() })
            addView(LinearLayout(host).apply {
                orientation = VERTICAL
                addView(text(s, 15, bold = true))
                addView(text(detail, 12, { muted }).apply { setPadding(0, 4.dp(), 0, 0) })
            }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(MineGlyph(host, "next") { muted }, LinearLayout.LayoutParams(18.dp(), 18.dp()))
            contentDescription = s
            press(this) { action() }
        }

    private fun action(s: String, onClick: () -> Unit) = Button(host).apply {
        appControlTheme(); text = s; textSize = 14f; isAllCaps = false
        appTextColor { green }
        minimumHeight = 48.dp()
        contentDescription = s
        setOnClickListener { onClick() }
    }

    /**
     * Silently skips the launch when there is no token, because loggedIn has already started the
     * login screen.
     */
    private fun open(destination: Intent) {
        if (loggedIn()) host.startActivity(destination)
    }

    /**
     * Has a side effect as well as a result: with a missing or blank token it starts MainActivity
     * and returns false. The login buttons call it only for that side effect.
     */
    private fun loggedIn(): Boolean {
        return if (AuthStore.token().isNullOrBlank()) {
            host.startActivity(Intent(host, MainActivity::class.java))
            false
        } else true
    }

    /**
     * A button is added only when both the text and the callback are given; the loading state
     * passes neither.
     */
    private fun showState(title: String, detail: String, buttonText: String? = null, onButton: (() -> Unit)? = null) {
        currentStore = null
        management.removeAllViews()
        storeCard.removeAllViews()
        storeCard.addView(text(title, 20, bold = true))
        storeCard.addView(text(detail, 13, { muted }).apply { setPadding(0, 8.dp(), 0, 8.dp()) })
        if (buttonText != null && onButton != null) storeCard.addView(action(buttonText, onButton))
    }

    /**
     * Returns without drawing anything if no store is selected. The switch button appears only
     * when there are two or more authorized stores.
     */
    private fun renderStore() {
        val store = currentStore ?: return
        storeCard.removeAllViews()
        management.removeAllViews()
        storeCard.addView(text("当前门店", 12, { muted }))
        storeCard.addView(text(store.name, 21, bold = true).apply { setPadding(0, 6.dp(), 0, 8.dp()) })
        if (stores.size > 1) storeCard.addView(action("切换门店") { chooseStore() })
        management.addView(text("门店业务", 14, { muted }, true).apply { setPadding(4.dp(), 0, 0, 10.dp()) })
        management.addView(LinearLayout(host).apply {
            orientation = VERTICAL; appBackground { shape() }
            addView(row("门店管理", "客户档案、销售登记与门店管理", R.drawable.ic_plus_store) {
                // Two entries pass the store id as the "managed_store_id" extra; the others pass
                // it to their intent factory.
                currentStore?.let { open(NativeStoreActivity.intent(host).putExtra("managed_store_id", it.id)) }
            })
            addView(row("值班与交接", "在岗状态、确认接手与未办事项核对", R.drawable.ic_plus_store) {
                currentStore?.let { open(NativeWorkforceActivity.intent(host, it.id)) }
            })
            addView(row("推广与服务", "门店身份推广链接与当前服务责任", R.drawable.ic_plus_group) {
                currentStore?.let { open(NativeReferralActivity.intent(host, it.id)) }
            })
            addView(row("客户分群", "客户群、同行群、资源群与内部待分配", R.drawable.ic_plus_group) {
                currentStore?.let { open(NativeStoreServiceGroupsActivity.intent(host, it.id)) }
            })
            addView(row("今日对账", "余额登记、提交审核与历史账本", R.drawable.ic_plus_chart) {
                currentStore?.let { open(NativeReconciliationActivity.intent(host).putExtra("managed_store_id", it.id)) }
            })
            // Does not use the selected store, so it opens even without a current store.
            addView(row("合买大厅", "查看方案、参与及管理合买", R.drawable.ic_plus_group) {
                open(NativeGroupBuyActivity.intent(host))
            })
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = 20.dp() })
    }

    /**
     * The checked item is the index of selectedStoreId. That index is -1 if the id is not in the
     * list, and then no item is checked. A pick updates both the current store and the id before
     * re-rendering.
     */
    private fun chooseStore() {
        AlertDialog.Builder(host).setTitle("选择授权门店").setSingleChoiceItems(
            stores.map { it.name }.toTypedArray(), stores.indexOfFirst { it.id == selectedStoreId }
        ) { dialog, which ->
            currentStore = stores[which]; selectedStoreId = stores[which].id; dialog.dismiss(); renderStore()
        }.setNegativeButton("取消", null).show()
    }

    /**
     * Only the header takes the top inset, so the scroll area starts below the header.
     */
    fun applyInsets(left: Int, top: Int, right: Int) {
        setPadding(left, 0, right, 0); header.setPadding(0, top, 0, 0)
    }

    fun cancelLoading() { loadJob?.cancel(); loadJob = null }

    /**
     * A forced load (refresh, retry) cancels any running load and starts again. Without a token it
     * makes no request and shows a login card instead.
     */
    fun loadStores(force: Boolean = false) {
        if (!force && loadJob?.isActive == true) return
        cancelLoading(); stores = emptyList()
        if (AuthStore.token().isNullOrBlank()) {
            selectedStoreId = 0L
            showState("登录后查看门店", "登录后查看授权门店和业务入口", "去登录") { loggedIn() }
            return
        }
        showState("正在读取门店", "正在确认当前账号的门店授权")
        loadJob = scope.launch {
            try {
                // The profile is fetched first because the admin flag decides how managedStores
                // filters the store list.
                val admin = NativeStoreAccess.isSystemAdmin(api.request("/api/business/account/profile"))
                val response = api.request("/api/business/stores")
                val authorizedStores = NativeStoreAccess.managedStores(response, admin)
                // Throws if this job was cancelled during the requests, so a stale load never
                // overwrites state set by a newer one.
                ensureActive()
                stores = authorizedStores
                currentStore = NativeStoreAccess.select(stores, selectedStoreId)
                // An empty list is not treated as an error: the card explains it, and the tool
                // list below stays usable.
                if (stores.isEmpty()) {
                    showState("暂无授权门店", "当前账号没有有效门店授权，仍可使用下方营运工具")
                    return@launch
                }
                val authorizedStore = currentStore
                // A non-empty list with no selection shows a card whose button opens the store
                // chooser over the loaded list.
                if (authorizedStore == null) {
                    showState(
                        "当前门店授权已变更",
                        "请选择仍有权限的门店继续操作",
                        "选择门店"
                    ) { chooseStore() }
                    return@launch
                }
                // Written back so a later reload prefers the store that was actually shown.
                selectedStoreId = authorizedStore.id
                renderStore()
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                // An unauthorized reply clears the stored login before offering to log in again.
                // Other API errors show the server message with a retry that forces a reload.
                if (error.error.kind == NativeErrorKind.UNAUTHORIZED) {
                    AuthStore.clear(host)
                    showState("登录已失效", "重新登录后查看门店", "重新登录") { loggedIn() }
                } else showState("门店读取失败", error.error.message, "重试") { loadStores(true) }
            } catch (error: Exception) {
                showState("门店读取失败", error.message ?: "无法读取门店授权", "重试") { loadStores(true) }
            }
        }
    }

    /**
     * The ScrollView has zero height and weight 1, so it takes all the vertical space left under
     * the header.
     */
    init {
        orientation = VERTICAL; appBackgroundColor { AppColors.page }
        header.orientation = VERTICAL; header.id = R.id.home_store_header
        header.setBackgroundColor(host.getColor(R.color.brand_green_dark))
        val headerRow = FrameLayout(host)
        headerRow.addView(text("店主工作台", 18, { Color.WHITE }).apply {
            gravity = Gravity.CENTER; includeFontPadding = false
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }, FrameLayout.LayoutParams(-1, -1).apply { leftMargin = 56.dp(); rightMargin = 56.dp() })
        headerRow.addView(ImageButton(host).apply {
            setImageResource(R.drawable.ic_home_refresh); appImageTint { Color.WHITE }
            setPadding(13.dp(), 13.dp(), 13.dp(), 13.dp()); contentDescription = "刷新店主首页"
            setBackgroundResource(android.R.drawable.list_selector_background)
            // Forces a reload even while a load is running, because a plain call would return
            // early on the active job.
            setOnClickListener { loadStores(true) }
        }, FrameLayout.LayoutParams(48.dp(), 48.dp(), Gravity.CENTER_VERTICAL or Gravity.END).apply {
            marginEnd = 12.dp()
        })
        header.addView(headerRow, LayoutParams(-1, 48.dp()))
        addView(header, LayoutParams(-1, LayoutParams.WRAP_CONTENT))

        val content = LinearLayout(host).apply {
            orientation = VERTICAL; setPadding(16.dp(), 20.dp(), 16.dp(), 24.dp())
        }
        addView(ScrollView(host).apply {
            id = R.id.store_scroll; isFillViewport = true; addView(content)
        }, LayoutParams(-1, 0, 1f))

        // The tool list is added after management and never rebuilt, so it is shown whatever the
        // store state is.
        storeCard.orientation = VERTICAL; storeCard.appBackground { shape() }
        storeCard.setPadding(18.dp(), 18.dp(), 18.dp(), 18.dp())
        content.addView(storeCard, LayoutParams(-1, LayoutParams.WRAP_CONTENT).apply { bottomMargin = 20.dp() })
        management.orientation = VERTICAL; content.addView(management)
        content.addView(text("营运工具", 14, { muted }, true).apply { setPadding(4.dp(), 0, 0, 10.dp()) })
        content.addView(LinearLayout(host).apply {
            orientation = VERTICAL; appBackground { shape() }
            addView(row("营运素材", "宣传图片、文案、贴图与表情包", R.drawable.ic_plus_store) { open(NativeMaterialsActivity.intent(host)) })
            addView(row("图片编辑", "拼图与海报制作", R.drawable.ic_plus_chart) { open(NativeMaterialsActivity.intent(host, "editor")) })
            addView(row("视频选号", "制作并分享选号视频", R.drawable.ic_chat_camera) { open(NativeVideoPickerActivity.intent(host)) })
            addView(row("AI宣传视频", "门店宣传、本人照片口播与生成历史", R.drawable.ic_chat_camera) { open(NativeMarketingVideoActivity.intent(host)) })
            addView(row("魔图", "福彩、体彩图包与图片导出", R.drawable.ic_plus_chart) { open(NativeMagicActivity.intent(host, "magic")) })
        })
        // The loading card is only a placeholder; no request starts until loadStores is called.
        showState("正在读取门店", "正在确认当前账号的门店授权")
    }
}
