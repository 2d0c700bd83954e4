/*
 * Shows a dialog for viewing, multi-selecting, reordering and deleting the custom emoji in one
 * CustomEmojiStore scope. `show` checks that the scope is still current before building a Manager.
 * Manager builds its views up front; its own `show()` then opens the dialog and calls `reload()`
 * to sync and list the items. Every button and cell click passes the `busy` and `checkIdentity`
 * guards. Store work runs through `runOperation`, one coroutine at a time, on a scope that is
 * cancelled when the dialog is dismissed. After each successful change, `items` is replaced,
 * `render()` rebuilds the grid and `onChanged` tells the caller.
 */
package com.elvozo.app.chat.ui.widget

import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.Gravity
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.elvozo.app.chat.media.CustomEmojiStore
import com.elvozo.app.chat.ui.ChatUi.dp
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CustomEmojiManagerDialog {
    /**
     * If the scope is no longer current, the user gets a toast and no dialog or Manager is
     * created.
     */
    fun show(context: Context, library: CustomEmojiStore.Scope, onChanged: () -> Unit) {
        if (!CustomEmojiStore.isCurrent(library)) {
            Toast.makeText(context, "登录状态已改变，请重新打开聊天。", Toast.LENGTH_LONG).show()
            return
        }
        Manager(context, library, onChanged).show()
    }

    /**
     * Holds the state of one open dialog. `items` is the last list read from the store, `selected`
     * holds file names, and `busy` blocks a second operation from starting while one is running.
     */
    private class Manager(
        private val context: Context,
        private val library: CustomEmojiStore.Scope,
        private val onChanged: () -> Unit
    ) {
        private lateinit var dialog: AlertDialog
        private var items = emptyList<CustomEmojiStore.Item>()
        /**
         * Selection is keyed by `item.file.name` rather than by position, so it survives reorders
         * and reloads.
         */
        private val selected = linkedSetOf<String>()
        private val summary = TextView(context).apply {
            textSize = 13f
            appTextColor { AppColors.muted }
            setPadding(dp(4), dp(4), dp(4), dp(8))
        }
        private val grid = GridLayout(context).apply {
            // Screen width in dp minus 80, divided by 72 and clamped to 2–4. For example, 411dp
            // gives 331/72 = 4 columns and 320dp gives 240/72 = 3.
            val available = (resources.displayMetrics.widthPixels / resources.displayMetrics.density - 80).toInt()
            columnCount = (available / 72).coerceIn(2, 4)
            setPadding(dp(2), dp(4), dp(2), dp(4))
        }
        private val up = action("上移") { move(-1) }
        private val down = action("下移") { move(1) }
        private val delete = action("删除") { confirmDelete() }.apply { appTextColor { AppColors.danger } }
        /**
         * `Main.immediate` means code after `withContext(IO)` resumes on the main thread.
         * `SupervisorJob` keeps the scope usable after any single child fails.
         */
        private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        private var busy = false
        /**
         * When non-null, this replaces the summary text and disables every action until the next
         * operation clears it.
         */
        private var failureMessage: String? = null

        fun show() {
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, dp(12), dp(4))
                addView(summary)
                addView(ScrollView(context).apply {
                    isFillViewport = true
                    addView(grid)
                }, LinearLayout.LayoutParams(-1, dp(272)))
                addView(TextView(context).apply {
                    text = "联网后可同步添加、删除和排序。点击可多选删除，选一张可调顺序；删除不影响已发送消息。"
                    textSize = 12f
                    appTextColor { AppColors.muted }
                    setPadding(0, dp(8), 0, dp(8))
                })
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(up, LinearLayout.LayoutParams(0, dp(48), 1f))
                    addView(down, LinearLayout.LayoutParams(0, dp(48), 1f))
                    addView(delete, LinearLayout.LayoutParams(0, dp(48), 1f))
                })
            }
            // `dialog` must be assigned before `reload()`, because `checkIdentity` and
            // `runOperation` use this lateinit property.
            dialog = AlertDialog.Builder(context)
                .setTitle("管理自定义表情")
                .setView(root)
                .setNegativeButton("完成", null)
                .create()
            // Cancelling on dismiss stops in-flight work from updating the views of a closed
            // dialog.
            dialog.setOnDismissListener { jobs.cancel() }
            dialog.show()
            reload()
        }

        private fun action(label: String, click: () -> Unit) = TextView(context).apply {
            text = label
            textSize = 14f
            minimumWidth = dp(48)
            minimumHeight = dp(48)
            gravity = Gravity.CENTER
            isClickable = true
            contentDescription = "${label}选中的自定义表情"
            appTextColor { AppColors.blue }
            // Clicks are ignored while an operation runs. `checkIdentity` may close the dialog
            // instead of running the action.
            setOnClickListener { if (!busy && checkIdentity()) click() }
        }

        /**
         * Returns true while the scope is current. Otherwise it shows a toast and dismisses the
         * dialog, which also cancels `jobs`, then returns false.
         */
        private fun checkIdentity(): Boolean {
            if (CustomEmojiStore.isCurrent(library)) return true
            Toast.makeText(context, "登录状态已改变，表情管理已关闭。", Toast.LENGTH_LONG).show()
            dialog.dismiss()
            return false
        }

        /**
         * Identity is checked again after the I/O wait, so a list fetched for a scope that changed
         * meanwhile is discarded. `retainAll` drops selections whose files no longer exist.
         */
        private fun reload() = runOperation {
            CustomEmojiStore.sync(context, library)
            val result = withContext(Dispatchers.IO) { CustomEmojiStore.list(context, library) }
            if (!checkIdentity()) return@runOperation
            items = result
            selected.retainAll(items.map { it.file.name }.toSet())
            render()
        }

        /**
         * Rebuilds the whole grid from `items` and `selected` on every change. Cells are numbered
         * from `index + 1`, and each thumbnail is decoded on the main thread during the rebuild.
         */
        private fun render() {
            grid.removeAllViews()
            items.forEachIndexed { index, item ->
                val name = item.file.name
                val picked = name in selected
                val cell = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    isClickable = true
                    minimumWidth = dp(68)
                    minimumHeight = dp(80)
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                    appBackgroundColor { if (picked) AppColors.blueWash else AppColors.field }
                    contentDescription = "自定义表情 ${index + 1}，${if (picked) "已选择" else "未选择"}"
                }
                cell.addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageBitmap(BitmapFactory.decodeFile(item.thumb.absolutePath))
                }, LinearLayout.LayoutParams(dp(52), dp(52)))
                cell.addView(TextView(context).apply {
                    text = "${if (picked) "☑" else "□"} ${index + 1}${if (item.mime == "image/gif") " 动图" else ""}"
                    textSize = 12f
                    gravity = Gravity.CENTER
                    typeface = if (picked) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    appTextColor { if (picked) AppColors.blue else AppColors.text }
                }, LinearLayout.LayoutParams(-1, dp(20)))
                cell.setOnClickListener {
                    if (busy || !checkIdentity()) return@setOnClickListener
                    // `add` returns false when the name is already present, so this toggles the
                    // selection.
                    if (!selected.add(name)) selected.remove(name)
                    render()
                }
                grid.addView(cell, GridLayout.LayoutParams().apply {
                    width = dp(68)
                    height = dp(80)
                    setMargins(dp(1), dp(1), dp(1), dp(1))
                })
            }
            // The empty-state text spans every column, with width 68dp times `columnCount`.
            if (items.isEmpty()) {
                grid.addView(TextView(context).apply {
                    text = "还没有自定义表情。\n返回聊天后，可从图片/动图长按添加，或从相册、文件导入。"
                    textSize = 14f
                    appTextColor { AppColors.muted }
                    setPadding(dp(8), dp(12), dp(8), dp(12))
                }, GridLayout.LayoutParams().apply {
                    columnSpec = GridLayout.spec(0, grid.columnCount)
                    width = dp(68 * grid.columnCount)
                    height = -2
                })
            }
            updateActions()
        }

        private fun updateActions() {
            // Priority order is the failure message first, then the busy text, then the saved and
            // selected counts.
            summary.text = failureMessage ?: if (busy) {
                "正在更新表情库…"
            } else {
                "已保存 ${items.size}/200 · 已选择 ${selected.size}"
            }
            // Set only when exactly one item is selected. For example, with 5 items and the third
            // selected, `singleIndex` is 2, so both up (2 > 0) and down (2 < 4) are enabled. The
            // first item disables up and the last disables down.
            val singleIndex = if (selected.size == 1) items.indexOfFirst { it.file.name in selected } else -1
            up.isEnabled = !busy && failureMessage == null && singleIndex > 0
            down.isEnabled = !busy && failureMessage == null && singleIndex >= 0 && singleIndex < items.lastIndex
            delete.isEnabled = !busy && failureMessage == null && selected.isNotEmpty()
            // Disabled actions are dimmed to 40% opacity.
            listOf(up, down, delete).forEach { it.alpha = if (it.isEnabled) 1f else 0.4f }
        }

        private fun move(direction: Int) {
            // Reordering only applies when exactly one emoji is selected.
            val target = items.singleOrNull { it.file.name in selected } ?: return
            // The moved item's name stays in `selected`, so after rendering it is still
            // highlighted and the arrows are re-evaluated at its new index. `direction` is -1 for
            // up and 1 for down.
            runOperation {
                val result = withContext(Dispatchers.IO) {
                    CustomEmojiStore.move(context, library, target, direction)
                }
                if (!checkIdentity()) return@runOperation
                items = result
                render()
                onChanged()
            }
        }

        private fun confirmDelete() {
            // The targets are captured when the confirmation opens, and the positive button
            // deletes exactly this snapshot.
            val targets = items.filter { it.file.name in selected }
            if (targets.isEmpty()) return
            AlertDialog.Builder(context)
                .setTitle("删除 ${targets.size} 张表情？")
                .setMessage("从当前账号、运营身份的云端表情库删除，其他设备下次打开时同步；已发送消息保留。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除") { _, _ ->
                    if (busy || !checkIdentity()) return@setPositiveButton
                    runOperation {
                        val result = withContext(Dispatchers.IO) {
                            // If fewer items were removed than requested, `check` throws with this
                            // message. `runOperation` turns it into `failureMessage`, and `items`
                            // keeps its previous value.
                            check(CustomEmojiStore.remove(context, library, targets) == targets.size) {
                                "有表情未能删除，请重新打开管理页核对。"
                            }
                            CustomEmojiStore.list(context, library)
                        }
                        if (!checkIdentity()) return@runOperation
                        items = result
                        // Deleted names no longer exist, so the whole selection is cleared.
                        selected.clear()
                        render()
                        onChanged()
                        Toast.makeText(context, "已删除 ${targets.size} 张表情", Toast.LENGTH_SHORT).show()
                    }
                }
                .show()
        }

        /**
         * Refuses to start while busy or after an identity change. It clears any old failure and
         * marks the dialog busy, and `updateActions()` disables the buttons before the coroutine
         * launches.
         */
        private fun runOperation(operation: suspend () -> Unit) {
            if (busy || !checkIdentity()) return
            failureMessage = null
            busy = true
            updateActions()
            jobs.launch {
                try {
                    operation()
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    // Falls back to a generic retry hint when the exception has no message.
                    failureMessage = "表情管理失败：${throwable.message ?: "请重新打开后重试。"}"
                    Toast.makeText(context, failureMessage, Toast.LENGTH_LONG).show()
                    // If the scope changed during the failed operation, the dialog is closed as
                    // well.
                    if (!CustomEmojiStore.isCurrent(library)) dialog.dismiss()
                } finally {
                    // Runs even on cancellation, so `busy` never stays set. `updateActions()` only
                    // runs while the dialog is still visible.
                    busy = false
                    if (dialog.isShowing) updateActions()
                }
            }
        }
    }

}
