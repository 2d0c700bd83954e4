/*
 * Builds a membership checkout panel. The user picks a lottery version and an edition, the panel
 * fetches the price catalog for that pair and lists each product with a term picker, then adds up
 * the chosen prices. After a confirmation dialog it passes an order JSON to onOrder. reload starts
 * a fetch and render rebuilds every child view from current state, so every state change ends in
 * one of them. The selected map, requestId and focusKey are shared by the dialog callbacks, the
 * fetch coroutine and render.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor

import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

internal class NativeMembershipCheckout(
    private val owner: Activity,
    private val api: NativeApiClient,
    private val scope: CoroutineScope,
    defaultVersion: String,
    private val onOrder: (JSONObject) -> Unit,
) : LinearLayout(owner) {
    /**
     * Falls back to "dual" for any value that is not a key of lotteryVersions, because render
     * reads the label with getValue, which throws on an unknown key.
     */
    private var version = if (defaultVersion in lotteryVersions) defaultVersion else "dual"
    private var edition = "mobile"
    /**
     * Null while loading or after a failure; error tells the two apart.
     */
    private var catalog: CheckoutCatalog? = null
    private var error: String? = null
    /**
     * The fetch in flight, kept so the next reload can cancel it before a late response overwrites
     * the catalog for a newer version or edition.
     */
    private var request: Job? = null
    /**
     * Product key requested through focus. It survives reloads and is cleared only once that row
     * is found and its term dialog opens.
     */
    private var focusKey: String? = null
    /**
     * Maps product key to chosen days. It keeps insertion order, so order items and the summary
     * follow the order of picking.
     */
    private val selected = linkedMapOf<String, Int>()

    // Reused while the selection and menu stay unchanged; any change creates a new id.
    private var requestId = UUID.randomUUID()

    init {
        orientation = VERTICAL
        setPadding(dp(10), dp(6), dp(10), dp(8))
        appBackgroundColor(this) { AppColors.panel }
        reload()
    }

    /**
     * Before the catalog arrives this only stores the key. If the row is missing from a non-dual
     * catalog, it switches to "dual" and reloads, and the fetch calls focus again. If the row is
     * missing even from dual, the key stays stored and no dialog opens.
     */
    fun focus(key: String) {
        focusKey = key
        val data = catalog ?: return
        val row = data.rows.firstOrNull { it.key == key }
        if (row == null && version != "dual") {
            version = "dual"
            reload()
            return
        }
        row?.let { focusKey = null; chooseTerm(it) }
    }

    fun reload() {
        request?.cancel()
        catalog = null
        error = null
        render()
        request = scope.launch {
            try {
                val payload = membershipPayload(
                    api.request("/api/business/membership/orders/catalog?lotteryVersion=$version&edition=$edition")
                )
                catalog = CheckoutCatalog.parse(payload)
                // Drops selections whose product or term vanished from the new catalog, so
                // render's first and getValue lookups find every entry. For example, key "a" at 30
                // days is removed if "a" is now offered only at 90.
                selected.entries.removeAll { (key, days) ->
                    catalog?.rows?.firstOrNull { it.key == key }?.prices?.containsKey(days) != true
                }
                render()
                focusKey?.let(::focus)
            } catch (exc: CancellationException) {
                throw exc
            } catch (exc: Exception) {
                error = exc.message ?: "价格读取失败"
                render()
            }
        }
    }

    private fun render() {
        removeAllViews()
        val switches = LinearLayout(owner).apply { orientation = HORIZONTAL }
        switches.addView(
            button(lotteryVersions.getValue(version)) {
                select("选择彩票版本", lotteryVersions, version) { version = it; reset() }
            },
            LayoutParams(0, dp(44), 1f).apply { marginEnd = dp(6) },
        )
        switches.addView(
            button(membershipEditions.getValue(edition)) {
                select("选择使用版本", membershipEditions, edition) { edition = it; reset() }
            },
            LayoutParams(0, dp(44), 1f),
        )
        addView(switches)

        val data = catalog
        if (data == null) {
            addView(label(error ?: "正在读取最新会员价格…", 14f))
            if (error != null) addView(button("重新读取") { reload() })
            return
        }
        data.rows.forEach { addView(productRow(it)) }
        // Sums prices in the catalog's unit, which is also sent as totalCents. For example, rows
        // priced 1990 and 500 give 2490.
        val total = selected.entries.sumOf { (key, days) ->
            data.rows.first { it.key == key }.prices.getValue(days)
        }
        addView(label("已选 ${selected.size} 项  ·  合计 ¥${NativeMembershipPlansData.yuan(total)}", 16f, bold = true).apply {
            gravity = Gravity.CENTER
        }, LayoutParams(-1, -2).apply { topMargin = dp(8) })
        // A non-empty selection that costs nothing shows the activation wording. With nothing
        // selected the button is disabled.
        val save = button(if (selected.isNotEmpty() && total == 0L) "确认开通" else "确认支付", primary = true) {
            confirm(data, total)
        }
        save.isEnabled = selected.isNotEmpty()
        addView(save, LayoutParams(-1, dp(48)).apply { topMargin = dp(5) })
    }

    private fun productRow(row: CheckoutItem): LinearLayout = LinearLayout(owner).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(52)
        addView(LinearLayout(owner).apply {
            orientation = VERTICAL
            addView(label(row.name, 15f, bold = true))
            // Expiry values are parsed as ISO local date-times. Unparseable or past ones are
            // dropped, so only active memberships appear, with "pc" labelled as computer and every
            // other edition as mobile.
            val current = row.expiry.mapNotNull { (edition, value) ->
                val expiresAt = runCatching { LocalDateTime.parse(value) }.getOrNull()
                if (expiresAt != null && expiresAt.isAfter(LocalDateTime.now())) {
                    "${if (edition == "pc") "电脑" else "手机"}至 ${expiresAt.toLocalDate()}"
                } else null
            }
            if (current.isNotEmpty()) {
                addView(label(current.joinToString(" · "), 13f))
            }
        }, LayoutParams(0, -2, 1f))
        val days = selected[row.key]
        val actionText = days?.let { price(row, it) }
            ?: if (row.prices.isEmpty()) "暂未定价" else "选择时长"
        addView(button(actionText) { chooseTerm(row) }.apply {
            contentDescription = "${row.name} $actionText"
            isEnabled = row.prices.isNotEmpty()
            isSelected = days != null
        })
    }

    /**
     * Prices depend on version and edition, so switching either clears the selection and starts a
     * new request id before refetching.
     */
    private fun reset() {
        selected.clear()
        requestId = UUID.randomUUID()
        reload()
    }

    private fun select(
        title: String,
        options: Map<String, String>,
        current: String,
        onChange: (String) -> Unit,
    ) {
        val list = options.entries.toList()
        // The current option is preselected. Picking it again calls nothing, so it causes no
        // refetch.
        AlertDialog.Builder(owner).setTitle(title)
            .setSingleChoiceItems(list.map { it.value }.toTypedArray(), list.indexOfFirst { it.key == current }) { dialog, index ->
                dialog.dismiss()
                if (list[index].key != current) onChange(list[index].key)
            }.setNegativeButton("取消", null).show()
    }

    private fun chooseTerm(row: CheckoutItem) {
        // Terms follow the key order of membershipTerms, limited to the ones this row prices.
        val terms = membershipTerms.keys.filter(row.prices::containsKey)
        if (terms.isEmpty()) return
        // The trailing cancel entry's index lies past terms, so getOrNull gives null and the
        // selection is removed. indexOf returns -1 when nothing is chosen, leaving no item
        // checked.
        val labels = terms.map { price(row, it) } + "取消选购"
        AlertDialog.Builder(owner)
            .setTitle("${row.name} · 选择时长")
            .setSingleChoiceItems(labels.toTypedArray(), terms.indexOf(selected[row.key])) { dialog, index ->
                dialog.dismiss()
                val days = terms.getOrNull(index)
                if (days == null) selected.remove(row.key) else selected[row.key] = days
                // The selection changed, so the next order gets a new request id.
                requestId = UUID.randomUUID()
                render()
            }.setNegativeButton("返回", null).show()
    }

    /**
     * The order carries the catalog revision and the current requestId. Confirming again without
     * changing anything therefore repeats the same id.
     */
    private fun confirm(data: CheckoutCatalog, total: Long) {
        val selectedRows = selected.map { (key, days) ->
            data.rows.first { it.key == key } to days
        }
        if (selectedRows.isEmpty()) return
        val items = JSONArray()
        selectedRows.forEach { (row, days) -> items.put(JSONObject().put("key", row.key).put("days", days)) }
        val order = JSONObject()
            .put("lotteryVersion", version)
            .put("edition", edition)
            .put("revision", data.revision)
            .put("totalCents", total)
            .put("requestId", requestId.toString())
            .put("items", items)
        val summary = selectedRows.joinToString("\n") { (row, days) -> "${row.name} · ${price(row, days)}" }
        // onOrder runs only from the positive button. Going back leaves the selection as it is.
        AlertDialog.Builder(owner).setTitle("确认开通项目")
            .setMessage("${lotteryVersions.getValue(version)} · ${membershipEditions.getValue(edition)}\n\n$summary\n\n合计 ¥${NativeMembershipPlansData.yuan(total)}")
            .setNegativeButton("返回修改", null)
            .setPositiveButton(if (total == 0L) "确认开通" else "支付宝支付") { _, _ -> onOrder(order) }
            .show()
    }

    /**
     * Produces the term label followed by the price in yuan, and throws if the row does not price
     * that term.
     */
    private fun price(row: CheckoutItem, days: Int) =
        membershipTerms.getValue(days) + " · ¥${NativeMembershipPlansData.yuan(row.prices.getValue(days))}"

    private fun label(value: String, size: Float, bold: Boolean = false) = TextView(owner).apply {
        text = value
        textSize = size
        appTextColor(this) { AppColors.text }
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun button(
        value: String,
        primary: Boolean = false,
        action: () -> Unit,
    ) = Button(owner).apply {
        membershipActionSurface(this, primary)
        text = value
        isAllCaps = false
        textSize = if (primary) 18f else 14f
        minimumHeight = dp(44)
        setPadding(dp(10), 0, dp(10), 0)
        setOnClickListener { action() }
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5 + 0.5, truncated
     * to 28.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
