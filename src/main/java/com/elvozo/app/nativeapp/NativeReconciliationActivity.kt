/*
 * The store's daily reconciliation, opened from the store workbench's "今日对账" row with the
 * store in extra managed_store_id, or from the feature catalog without one (the first managed store). It reads the record of the current date and category
 * (fetchRecord), its operation log (fetchEvents) and the historical report of the last 30 days
 * (fetchSummary), and shares that window as CSV or JSON (shareSummary). An editable record takes the day's amounts
 * (sales by game, expenses, accounts) into payload and saves them as its next version (saveRecord). Record loads run under
 * taskSession and summary loads under summarySession, so a superseded reply never repaints.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.elvozo.app.R
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * loadRecord resolves the store and hands off to fetchRecord. renderRecord then draws the record,
 * starts the event read once per record, and draws the summary into a fresh host. Its state fields
 * are internal because the fetch and share routines read and write them.
 */
class NativeReconciliationActivity : Activity() {
    companion object {
        fun intent(context: Context): Intent = Intent(context, NativeReconciliationActivity::class.java)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val api by lazy { NativeApiClient(this) }
    /**
     * Records and the summary have separate sessions, so starting one kind of load never
     * invalidates the other.
     */
    internal val taskSession = NativeTaskSession()
    internal val summarySession = NativeTaskSession()
    internal var currentDate = NativeReconciliationData.today().toString()
    internal var currentCategory = "fucai"
    /**
     * With summaryTo set to today, minusDays(29) makes the window 30 days long, counting today.
     */
    internal var summaryFrom = NativeReconciliationData.today().minusDays(29).toString()
    internal var summaryTo = NativeReconciliationData.today().toString()
    /**
     * The record stays null until a load succeeds, and renderRecord draws nothing while it is
     * null.
     */
    internal var record: NativeReconciliationRecord? = null
    /**
     * The entry fields write into this object as the user types, and saveRecord sends a copy of
     * it.
     */
    internal var payload = JSONObject()
    internal var events: List<NativeReconciliationEvent> = emptyList()
    internal var eventError: String? = null
    internal var report: NativeReconciliationReport? = null
    internal var summaryError: String? = null
    internal var summaryLoading = false
    internal var loading = false
    /**
     * This points at the summary container of the latest renderRecord; loadSummary repaints into
     * it when it exists.
     */
    internal var summaryHost: LinearLayout? = null
    /**
     * 0 means no store has been chosen yet; loadRecord resolves one and keeps it.
     */
    private var storeId = 0L
    private var recordToken: NativeTaskSession.Token? = null
    /**
     * The record whose operation log has already been requested, compared by reference.
     */
    private var eventsFor: NativeReconciliationRecord? = null
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeId = intent.getLongExtra(NativeStoreAccess.EXTRA_STORE_ID, 0L)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; appBackgroundColor { AppColors.page } }
        val header = FrameLayout(this).apply { appBackgroundColor { AppColors.panel } }
        header.addView(ImageButton(this).apply {
            setImageResource(R.drawable.ic_chat_back); appImageTint { AppColors.text }; appBackground { null }
            contentDescription = "返回"; setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(dp(48), dp(52), Gravity.START or Gravity.CENTER_VERTICAL))
        header.addView(TextView(this).apply {
            text = "今日对账"; textSize = 18f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            appTextColor { AppColors.text }
        }, FrameLayout.LayoutParams(-1, dp(52)).apply { leftMargin = dp(48); rightMargin = dp(48) })
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(24)) }
        root.addView(header, LinearLayout.LayoutParams(-1, dp(52)))
        // The scroll area takes all the height left below the header.
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        loadRecord()
    }

    override fun onDestroy() {
        taskSession.cancel(); summarySession.cancel(); scope.cancel()
        super.onDestroy()
    }

    internal fun loadRecord() {
        // Beginning a new token makes any earlier record load stale. recordToken follows it, so
        // the event read is tied to this load.
        val token = taskSession.begin()
        recordToken = token
        loading = true
        content.removeAllViews()
        content.addView(line("正在读取对账…"))
        scope.launch {
            // Opened without a store (the feature catalog's entry), it takes the account's first
            // managed store, as the workbench does.
            if (storeId <= 0L) {
                val chosen = try {
                    // The profile decides whether the account counts as a system admin, which
                    // managedStores uses to filter the store list. select is then given 0L.
                    val admin = NativeStoreAccess.isSystemAdmin(api.request("/api/business/account/profile"))
                    NativeStoreAccess.select(NativeStoreAccess.managedStores(api.request("/api/business/stores"), admin), 0L)
                } catch (error: NativeApiException) {
                    if (taskSession.isCurrent(token)) renderError(error.error) { loadRecord() }
                    return@launch
                }
                // Checked again after the two requests, because a newer load may have started in
                // the meantime.
                if (!taskSession.isCurrent(token)) return@launch
                // When there is no store, an error with code NO_STORE is shown, and its retry runs
                // loadRecord again.
                if (chosen == null) return@launch renderError(NativeErrorState(NativeErrorKind.UNKNOWN, "NO_STORE", "当前账号没有可对账的门店")) { loadRecord() }
                storeId = chosen.id
            }
            fetchRecord(storeId, token)
        }
    }

    internal fun loadSummary(storeId: Long) {
        // summaryLoading is set before the repaint, so the host shows the loading line rather than
        // the old report.
        val token = summarySession.begin()
        summaryLoading = true
        summaryHost?.let { renderSummary(it) }
        scope.launch { fetchSummary(storeId, token) }
    }

    internal fun renderRecord() {
        val current = record ?: return
        content.removeAllViews()
        // Switching category reloads the record for the new category. The active one is shown in
        // brackets.
        content.addView(row(listOf("fucai" to "福彩", "ticai" to "体彩").map { (key, label) ->
            button(if (key == currentCategory) "[$label]" else label) { currentCategory = key; loadRecord() }
        }))
        content.addView(line("${current.businessDate} · 状态 ${current.status} · 第${current.version}版", bold = true))
        // Values come from the record's calculation, and a blank value shows "-".
        listOf("profit" to "盈亏", "actualNet" to "实际净额").forEach { (key, label) ->
            content.addView(line("$label：${NativeReconciliationData.text(current.calculation, "", key).ifBlank { "-" }}"))
        }
        if (current.note.isNotBlank()) content.addView(line("备注：${current.note}"))
        // Entry fields and the save button appear only when the record's permissions allow
        // editing.
        if (current.permissions.canEdit) renderEntry(current)
        content.addView(line("操作记录", bold = true))
        eventError?.let { content.addView(line(it)) }
        events.forEach { content.addView(line("${it.createdAt} ${it.action} ${it.fromStatus}→${it.toStatus}")) }
        // The empty-log line appears only when there is also no error.
        if (events.isEmpty() && eventError == null) content.addView(line("暂无操作记录"))
        val host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        summaryHost = host
        content.addView(host)
        renderSummary(host)
        // The log is read once per loaded record, under the token of the load that brought it.
        val token = recordToken
        // A reload produces a new record object, which triggers one event read. Re-rendering the
        // same record does not read again. The token is null only before any loadRecord has run.
        if (eventsFor !== current && token != null) {
            eventsFor = current
            scope.launch { fetchEvents(current, token) }
        }
    }

    /** One field per game, expense and account key that has a name; a list's blank label shows its key. */
    private fun renderEntry(current: NativeReconciliationRecord) {
        // The category chooses the game list and the bonus key, bonusT for ticai and bonus
        // otherwise.
        val ticai = current.category == "ticai"
        listOf(
            Triple("sales", "销售", if (ticai) NativeReconciliationData.ticaiGames else NativeReconciliationData.fucaiGames),
            Triple("expenses", "支出", listOf("expense" to "", (if (ticai) "bonusT" else "bonus") to "")),
            Triple("accounts", "账户", NativeReconciliationData.accounts),
        ).forEach { (parent, section, entries) ->
            entries.filter { it.first.isNotBlank() }.forEach { (key, label) ->
                content.addView(EditText(this).apply {
                    // Example: the expense entries have blank labels, so their hint reads "支出 ·
                    // expense".
                    hint = "$section · ${label.ifBlank { key }}"; contentDescription = hint
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    setText(NativeReconciliationData.text(payload, parent, key))
                    // Every edit is written straight into payload under section and key. The
                    // fields are not read again when saving.
                    doAfterTextChanged { NativeReconciliationData.putText(payload, parent, key, it?.toString().orEmpty()) }
                })
            }
        }
        content.addView(button("保存对账") { saveRecord(current) })
    }

    private fun saveRecord(current: NativeReconciliationRecord) {
        // The payload is copied by re-parsing its text, so typing after a tap cannot change the
        // body being sent. The record's current version and note go along unchanged.
        val body = JSONObject().put("storeId", current.storeId).put("businessDate", current.businessDate).put("category", current.category)
            .put("version", current.version).put("payload", JSONObject(payload.toString())).put("note", current.note)
        scope.launch {
            try {
                api.request("/api/business/reconciliations", "PUT", body)
                toast("对账已保存")
                // After a successful save the record is loaded again, so the new version and
                // status are shown.
                loadRecord()
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                // API failures show the error's own message; other exceptions fall back to
                // "对账保存失败".
                toast(error.error.message)
            } catch (error: Exception) {
                toast(error.message ?: "对账保存失败")
            }
        }
    }

    internal fun renderSummary(host: LinearLayout) {
        host.removeAllViews()
        host.addView(line("历史统计 $summaryFrom 至 $summaryTo", bold = true))
        val current = report
        // Loading wins over an error, and an error wins over the report. With none of them set,
        // only the heading shows.
        when {
            summaryLoading -> host.addView(line("正在读取历史统计…"))
            summaryError != null -> host.addView(line(summaryError.orEmpty()))
            current != null -> {
                // Every totals key is shown as the report holds it, next to its raw value.
                current.totals.keys().forEach { key -> host.addView(line("$key：${current.totals.opt(key)}")) }
                current.entries.forEach { entry ->
                    host.addView(line("${entry.optString("businessDate")} ${entry.optString("category")} ${entry.optString("status")}"))
                }
                // The export buttons appear only when the report allows export.
                if (current.canExport) host.addView(row(listOf("csv" to "导出CSV", "json" to "导出JSON").map { (format, label) ->
                    button(label) {
                        // The store and window are taken when the button is tapped, which produces
                        // a name such as reconciliation-<from>-<to>.csv.
                        scope.launch { shareSummary(format, storeId, summaryFrom, summaryTo, "reconciliation-$summaryFrom-$summaryTo.$format") }
                    }
                }))
            }
        }
    }

    internal fun renderError(error: NativeErrorState, retry: () -> Unit) {
        loading = false
        content.removeAllViews()
        // When the message is blank, the error code is shown instead.
        content.addView(line(error.message.ifBlank { error.code }))
        content.addView(button("重试", retry))
    }

    private fun row(views: List<Button>) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // Each button gets an equal share of the row's width.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
    }
}
