/*
 * Applying to become a store owner: the application's state (none, pending, approved, rejected
 * with the reviewer's note) and the form the platform reviews (store name, number, address,
 * contact, licence and terminal numbers, identity number). Submitting replaces a rejected
 * application; the platform's merchant review decides it. Nothing in the app starts it yet.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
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

class NativeStoreApplyActivity : Activity() {
    companion object {
        private const val PATH = "/api/business/merchant-verification"
        private val FIELDS = listOf("storeName" to "门店名称", "storeNumber" to "门店店号", "storeAddress" to "门店地址",
            "storeContact" to "联系电话", "licenseNumber" to "代销证编号", "terminalNumber" to "终端机编号", "identityNumber" to "身份证号")

        fun intent(context: Context): Intent = Intent(context, NativeStoreApplyActivity::class.java)
    }

    /**
     * Main.immediate lets launched code touch views directly, and SupervisorJob keeps one failed
     * launch from cancelling the others; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val api by lazy { NativeApiClient(this) }
    /**
     * Each load takes a token from begin(), and its result is drawn only while isCurrent(token)
     * still holds, so a slower, older load that finishes late leaves the page alone.
     */
    private val taskSession = NativeTaskSession()
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The single column that every state of the page (reading, status with form, error) clears
        // and refills.
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(24)) }
        setContentView(ScrollView(this).apply { appBackgroundColor { AppColors.page }; addView(content) })
        load()
    }

    override fun onDestroy() {
        taskSession.cancel(); scope.cancel()
        super.onDestroy()
    }

    /**
     * Shows a reading line, fetches the application, then draws its status and, only for a missing
     * or rejected application, the editable form with its submit button.
     */
    internal fun load() {
        val token = taskSession.begin()
        content.removeAllViews()
        content.addView(line("正在读取申请…"))
        scope.launch {
            try {
                // A reply whose body is not a JSON object is read as an empty one, which yields no
                // application and the default first-application line.
                val root = api.request(PATH).json as? JSONObject ?: JSONObject()
                // The application is looked for under "data" first, then at the top level of the
                // reply.
                val application = (root.optJSONObject("data") ?: root).optJSONObject("application")
                // Checked after the request returns, before any view is touched.
                if (!taskSession.isCurrent(token)) return@launch
                content.removeAllViews()
                content.addView(line("店主认证", bold = true))
                // A missing application or status gives an empty string, which the when below
                // sends to its else branch.
                val status = application?.optString("status").orEmpty()
                content.addView(line(when (status) {
                    "pending" -> "申请审核中，请耐心等待"
                    "approved" -> "认证已通过"
                    "rejected" -> "申请未通过：${application?.optString("reviewNote").orEmpty().ifBlank { "请核对资料后重新提交" }}"
                    else -> "提交门店资料，平台审核通过后开通店主工作台"
                }))
                // Pending and approved applications get no form; only an empty or rejected status
                // continues.
                if (status == "pending" || status == "approved") return@launch
                val inputs = FIELDS.map { (key, label) ->
                    key to EditText(this@NativeStoreApplyActivity).apply {
                        // Each field is prefilled from the last application, so a rejected one
                        // shows what was sent and can be corrected; the label serves as both hint
                        // and accessibility text.
                        hint = label; contentDescription = label; setText(application?.optString(key).orEmpty())
                    }
                }
                inputs.forEach { content.addView(it.second) }
                content.addView(button("提交认证") {
                    val body = JSONObject()
                    inputs.forEach { (key, input) -> body.put(key, input.text.toString().trim()) }
                    // Checked after trimming: "  A " becomes "A", length 1, and is refused; toast
                    // returns Unit, so return@button ends the click without submitting.
                    if (body.optString("storeName").length !in 2..80) return@button toast("店名需为 2~80 个字符")
                    if (body.optString("licenseNumber").isBlank()) return@button toast("请填写代销证编号")
                    submit(body)
                })
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                if (taskSession.isCurrent(token)) showError(error.error.message)
            } catch (error: Exception) {
                if (taskSession.isCurrent(token)) showError(error.message ?: "申请读取失败")
            }
        }
    }

    private fun submit(body: JSONObject) {
        scope.launch {
            try {
                // Any reply without an exception counts as success; its body is not read.
                api.request(PATH, "POST", body)
                toast("认证申请已提交")
                reloadAfterSubmit()
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                toast(error.error.message)
            } catch (error: Exception) {
                toast(error.message ?: "提交失败")
            }
        }
    }

    /**
     * Replaces the page with the message and a retry button that starts load again with a fresh
     * token.
     */
    private fun showError(message: String) {
        content.removeAllViews()
        content.addView(line(message))
        content.addView(button("重试") { load() })
    }
}
