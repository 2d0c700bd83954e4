/*
 * Drives a Kuaile 8 workbench with three workflows: a single rotation matrix, a joint matrix built
 * from several saved groups, and balanced group generation. Each workflow keeps its picked
 * numbers, play size, hit/keep condition, status and last result in a State. A user action edits
 * the active State and calls changed(), which bumps its revision, clears its result and cancels
 * its engine job; the code then sends an options or compute request to the engine under a key
 * derived from that State. Every engine callback compares the revision it captured with the
 * current one and drops stale replies. beginRender clears cached view references, and refresh
 * patches the registered views in place between full renders.
 */
package com.elvozo.app.nativeapp

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.app.theme.appTextColor
import org.json.JSONArray
import org.json.JSONObject
import java.util.IdentityHashMap

/** Kuaile 8 rotation matrix and balanced group controller. */
internal class NativeKl8Workbench(
    private val ui: Ui,
    private val engine: NativeKl8SharedEngine
) {
    /**
     * Mutable condition holder shared by all workflows. count is sent only by the balanced
     * generator, and revision is the token each async callback checks before applying its reply.
     */
    class State {
        /**
         * Insertion-ordered and duplicate-free; numbers() sorts it before anything is sent to the
         * engine.
         */
        val numbers = linkedSetOf<Int>()
        var n = 4
        var hit = 4
        var keep = 4
        var count = 10
        var options: List<JSONObject> = emptyList()
        var result: JSONObject? = null
        var status = "请选择号码及条件"
        var busy = false
        var error = false
        var revision = 0
    }

    /**
     * The single, joint and balanced states default to n = 4, 5 and 6; clear() restores exactly
     * these values.
     */
    val single = State()
    val joint = State().apply { n = 5 }
    val balanced = State().apply { n = 6 }
    /**
     * Not part of any State: it only feeds the chart threshold, and it is capped at the result's n
     * when used.
     */
    private var balancedHit = 1
    /**
     * Compared against "固定" when drawing the chart. Any other value makes the chart's exact-match
     * flag false for balanced results.
     */
    private var balancedMatch = "以上"
    val groups = mutableListOf<State>()
    /**
     * Keyed by reference, so two groups with identical contents still receive distinct engine
     * keys.
     */
    private val groupKeys = IdentityHashMap<State, String>()
    /**
     * Only ever increments and clear() does not reset it, so a key like "group-3" is never reused
     * for a later group.
     */
    private var groupSequence = 0
    private var balancedInitialized = false
    /**
     * Set while balancedPanel builds, so refresh can update the balanced status text without a
     * full render.
     */
    private var balancedStatus: TextView? = null
    /**
     * The State whose result panel is on screen, paired with that panel. refresh hides the panel
     * once the owner's result has been cleared.
     */
    private var visibleResult: Pair<State, View>? = null
    /**
     * Filled by matrixControls and emptied by beginRender, so refresh only touches views from the
     * current render.
     */
    private val controls = IdentityHashMap<State, Controls>()
    private class Controls(
        val play: TextView,
        val guarantee: TextView,
        val status: TextView?
    )

    var mode = "calculator"
    var scope = "single"
    var balancedActive = false
    /**
     * -1 means the draft is a new group. An index within groups means the draft is editing that
     * saved group.
     */
    var editingGroup = -1
    /**
     * Draft editor for N-group mode. Its conditions are copied into groups on save and never
     * computed directly.
     */
    private val vacantGroup = State()
    /**
     * Balanced mode wins over scope. In joint scope, picks go to the draft rather than to joint,
     * whose numbers stay empty; joint only aggregates the groups.
     */
    private val active get() = when {
        balancedActive -> balanced
        scope == "joint" -> vacantGroup
        else -> single
    }
    val activeNumbers: Set<Int> get() = active.numbers
    /**
     * Title for the number picker. While a saved group is being edited in joint matrix mode it
     * shows that group's one-based position, e.g. editingGroup 1 gives 第2组.
     */
    val pickerTitle get() = when {
        balancedActive -> "均衡组号 · 号码池"
        mode == "matrix" && scope == "joint" ->
            editingGroup.takeIf { it in groups.indices }?.let { "第${it + 1}组矩阵选号" }
                ?: "N组矩阵 · 新组号码池"
        else -> "旋转矩阵 · 号码池"
    }

    /**
     * Drops view references from the previous render so that callbacks arriving mid-rebuild cannot
     * write into detached views.
     */
    fun beginRender() {
        controls.clear()
        visibleResult = null
        balancedStatus = null
    }

    /**
     * Updates labels in place instead of re-rendering. The balanced status line is used only when
     * it was registered; otherwise the State's registered controls are used. If neither exists,
     * only the number area is refreshed.
     */
    private fun refresh(state: State) {
        if (state === balanced && balancedActive) {
            balancedStatus?.let {
                it.text = state.status
                visibleResult?.takeIf { (owner, _) -> owner.result == null }
                    ?.second?.visibility = View.GONE
                ui.refreshNumbers()
                return
            }
        }
        val views = controls[state]
        if (views == null) {
            ui.refreshNumbers()
            return
        }
        // Matches the current n/hit/keep triple against the loaded options, where "zj" and "bj"
        // hold the hit and keep values. With no match the generic placeholder label is shown.
        val option = state.options.firstOrNull {
            it.getInt("n") == state.n && it.getInt("zj") == state.hit &&
                it.getInt("bj") == state.keep
        }
        // Update the existing labels in place.
        views.play.refreshText("选${state.n}")
        views.guarantee.refreshText(option?.label ?: "中N保N")
        // The draft is labelled with the slot it will fill: the edited group's position, or
        // groups.size + 1 for a new group.
        val group = when {
            state === vacantGroup -> {
                val replacing = editingGroup in groups.indices
                "第${if (replacing) editingGroup + 1 else groups.size + 1}组"
            }
            else -> "单组"
        }
        views.guarantee.contentDescription = "${group}中几保几选择"
        views.status?.refreshText(state.status)
        // Hides a result panel whose owner was just invalidated, so no outdated tickets stay
        // visible.
        visibleResult?.takeIf { (owner, _) -> owner.result == null }
            ?.second?.visibility = View.GONE
        ui.refreshNumbers()
    }

    /**
     * Skips setText when the text is unchanged.
     */
    private fun TextView.refreshText(value: String) {
        if (text.toString() != value) text = value
    }

    /**
     * Calls changed() on every state first, which cancels each engine job and bumps revisions so
     * late callbacks are discarded, and only then resets the fields. Saved groups are included
     * before groups.clear() drops them.
     */
    fun clear() {
        listOf(single, balanced, vacantGroup, *groups.toTypedArray(), joint).forEach {
            changed(it)
            it.numbers.clear()
            it.options = emptyList()
            it.n = when (it) {
                joint -> 5
                balanced -> 6
                else -> 4
            }
            it.hit = 4
            it.keep = 4
            it.count = 10
            it.status = "请选择号码及条件"
        }
        groups.clear()
        groupKeys.clear()
        editingGroup = -1
        balancedHit = 1
        balancedMatch = "以上"
        // Lets the next enterBalanced seed the pool again.
        balancedInitialized = false
    }

    /**
     * Seeds the balanced pool only on the first entry after construction or clear(); later entries
     * keep whatever the user edited.
     */
    fun enterBalanced(seed: Collection<Int>) {
        if (!balancedInitialized) {
            balanced.numbers.addAll(seed)
            balancedInitialized = true
        }
        balancedActive = true
    }

    /**
     * Fixed keys for the three main states. Any other State, including the draft and saved groups,
     * gets a lazily assigned "group-N" key.
     */
    private fun key(state: State) = when (state) {
        single -> "single"
        joint -> "joint"
        balanced -> "balanced"
        else -> groupKeys.getOrPut(state) { "group-${++groupSequence}" }
    }

    /**
     * Example: picks {12, 3, 7} are sent as [3,7,12].
     */
    private fun numbers(state: State) =
        JSONArray(state.numbers.sorted())

    /**
     * Single invalidation point. It cancels by key and bumps revision; any callback captured
     * before the bump then sees a mismatched revision and returns early.
     */
    private fun changed(state: State, cancel: Boolean = true) {
        ui.changed()
        // Joint play size is the sum of the group sizes, e.g. groups of 4 and 5 give joint.n = 9.
        if (state === joint) joint.n = groups.sumOf { it.n }
        state.revision++
        state.busy = false
        state.result = null
        state.status = "条件已变更，请重新计算"
        state.error = false
        if (cancel) engine.cancel(key(state))
        // A change to a saved group, or to a draft that is replacing one, also invalidates the
        // joint result. The recursion stops there because joint is neither a group nor the draft.
        if (state in groups ||
            (state === vacantGroup && editingGroup in groups.indices)
        ) changed(joint)
    }

    /**
     * remove() returns false when the number was absent, so a single call toggles membership.
     */
    fun toggle(number: Int) {
        if (!active.numbers.remove(number)) active.numbers.add(number)
        updateNumbers(active)
    }
    fun replaceNumbers(values: Collection<Int>) {
        active.numbers.clear()
        active.numbers.addAll(values)
        updateNumbers(active)
    }

    /**
     * Balanced pools never load matrix options. An empty selection just drops the options, and
     * anything else re-fetches them for the new numbers.
     */
    private fun updateNumbers(state: State) {
        changed(state)
        if (state.numbers.isEmpty()) state.options = emptyList()
        if (state !== balanced && state.numbers.isNotEmpty()) loadOptions(state)
        refresh(state)
    }

    /**
     * Captures the revision before the async call; a reply that arrives after any further change
     * is ignored.
     */
    private fun loadOptions(state: State) {
        val revision = state.revision
        state.busy = true
        state.status = "读取矩阵条件…"
        engine.request(key(state), "options", JSONObject().put("numbers", numbers(state))) { result ->
            if (revision != state.revision) return@request
            state.busy = false
            state.error = result.has("error")
            if (!state.error) {
                val source = result.getJSONArray("options")
                state.options = List(source.length()) { source.getJSONObject(it) }
                // Play size cannot exceed the picked numbers or 10. For example, 7 picks cap n at
                // 7 and 15 picks cap it at 10.
                val maxItem = minOf(10, state.numbers.size)
                state.n = state.n.coerceIn(1, maxItem)
                // Keeps the user's hit/keep when still offered; otherwise it prefers a full option
                // for this n, then the first option with this n.
                val option = state.options.firstOrNull {
                    it.getInt("n") == state.n && it.getInt("zj") == state.hit && it.getInt("bj") == state.keep
                } ?: state.options.firstOrNull {
                    it.getInt("n") == state.n && it.optBoolean("full")
                } ?: state.options.first { it.getInt("n") == state.n }
                state.hit = option.getInt("zj")
                state.keep = option.getInt("bj")
                state.status = option.estimate()
                if (state in groups) changed(joint)
            } else {
                state.options = emptyList()
                state.status = result.getString("error")
                ui.error(state.status)
            }
            refresh(state)
        }
    }

    /**
     * Prefix depends on the generated/full flags, then countText (falling back to count) plus 注,
     * e.g. a full option with count 84 gives "全复式，84注".
     */
    private fun JSONObject.estimate() = when {
        optBoolean("generated") -> "覆盖生成，至多"
        optBoolean("full") -> "全复式，"
        else -> "矩阵库，"
    } + "${optString("countText", optString("count"))}注"

    /**
     * Example: zj 5, bj 4, full → "中5保4 · 全复式". The guarantee dropdown finds an option by
     * comparing against this exact text.
     */
    private val JSONObject.label get() =
        "中${getInt("zj")}保${getInt("bj")}${if (optBoolean("full")) " · 全复式" else ""}"

    /**
     * Copies conditions but not result, busy or revision. options is copied into a new list so the
     * two States never share one.
     */
    private fun copyConditions(from: State, to: State) {
        to.numbers.clear()
        to.numbers.addAll(from.numbers)
        to.n = from.n
        to.hit = from.hit
        to.keep = from.keep
        to.count = from.count
        to.options = from.options.toList()
        to.status = from.status
        to.error = false
    }

    /**
     * Calls changed() first so the draft's pending options request is cancelled, and so a draft
     * replacing a group also invalidates joint.
     */
    private fun clearGroupDraft() {
        changed(vacantGroup)
        vacantGroup.numbers.clear()
        vacantGroup.options = emptyList()
        vacantGroup.status = "请选择下一组号码及条件"
        editingGroup = -1
    }

    /**
     * Refuses to save an empty draft, one still loading, or one whose n/hit/keep matches no loaded
     * option, in that order.
     */
    internal fun saveGroupDraft() {
        if (vacantGroup.numbers.isEmpty()) return ui.error("请先选择本组号码")
        if (vacantGroup.busy) return ui.error("请等待本组矩阵条件读取完成")
        if (vacantGroup.error || vacantGroup.options.none {
                it.getInt("n") == vacantGroup.n && it.getInt("zj") == vacantGroup.hit && it.getInt("bj") == vacantGroup.keep
            }) return ui.error("请先设置本组玩法及中几保几")
        // changed(group) cancels the group's own engine key and cascades to joint before its
        // conditions are overwritten.
        if (editingGroup in groups.indices) {
            val group = groups[editingGroup]
            changed(group)
            copyConditions(vacantGroup, group)
        } else {
            // A new State gets a fresh "group-N" key the first time key() sees it.
            groups += State().also { copyConditions(vacantGroup, it) }
            changed(joint)
        }
        clearGroupDraft()
        ui.render(false)
    }

    /**
     * Builds the matrix card: a scope switch, then either the single controls or the draft editor,
     * save/compute/cancel actions and one row per saved group.
     */
    fun matrixPanel() = ui.card("快乐8旋转矩阵") { layout ->
        layout.addView(row(
            listOf("单组矩阵" to {
                scope = "single"; balancedActive = false; ui.render(false)
            }, "N组矩阵" to {
                // On the first switch to joint mode, the single matrix conditions seed the draft.
                // Options are fetched if the copied numbers have none yet.
                scope = "joint"; balancedActive = false
                if (groups.isEmpty() && vacantGroup.numbers.isEmpty()) {
                    copyConditions(single, vacantGroup)
                    editingGroup = -1
                    if (vacantGroup.numbers.isNotEmpty() && vacantGroup.options.isEmpty()) {
                        loadOptions(vacantGroup)
                    }
                }
                ui.render(false)
            }),
            listOf(scope == "single", scope == "joint")
        ))
        if (scope == "single") {
            layout.addView(matrixControls(single))
        } else {
            layout.addView(matrixControls(vacantGroup))
            layout.addView(row(
                listOf(
                    (if (editingGroup in groups.indices) "保存修改" else "添加")
                        to ::saveGroupDraft,
                    (if (joint.busy) "取消计算" else "联合计算") to {
                        if (joint.busy) {
                            changed(joint); ui.render(false)
                        } else calculateJoint()
                    }
                ) + if (editingGroup in groups.indices) {
                    listOf("取消修改" to {
                        clearGroupDraft(); ui.render(false)
                    })
                } else emptyList()
            ))
            // Tapping a group loads it into the draft for editing; changed(vacantGroup) runs first
            // so any pending draft request is dropped.
            groups.forEachIndexed { index, group ->
                layout.addView(row(listOf(
                    "第${index + 1}组 · ${group.numbers.size}码" to {
                        changed(vacantGroup)
                        copyConditions(group, vacantGroup)
                        editingGroup = index
                        ui.render(false)
                    },
                    "删除" to {
                        // Cancels the group's engine job before removal. A later edited index
                        // shifts down, e.g. editing index 2 and deleting index 0 leaves
                        // editingGroup 1.
                        engine.cancel(key(group))
                        groups.removeAt(index)
                        when {
                            editingGroup == index -> clearGroupDraft()
                            editingGroup > index -> editingGroup--
                        }
                        changed(joint)
                        ui.render(false)
                    }
                ), listOf(editingGroup == index, false)))
                layout.addView(note("选${group.n} · 中${group.hit}保${group.keep}"))
            }
        }
    }

    /**
     * Builds the play-size and hit/keep dropdowns for one State, registers them in controls for
     * refresh, and adds compute buttons except on the draft.
     */
    private fun matrixControls(state: State) = LinearLayout(ui.context).apply {
        orientation = LinearLayout.VERTICAL
        val group = when {
            state === vacantGroup -> {
                val replacing = editingGroup in groups.indices
                "第${(if (replacing) editingGroup + 1 else groups.size + 1)}组"
            }
            else -> {
                val position = groups.indexOf(state)
                if (position >= 0) "第${position + 1}组" else "单组"
            }
        }
        contentDescription = "${group}矩阵条件"
        // Choices run from 选1 up to the smaller of 10 and the pick count; with no picks all ten
        // are offered.
        val playOptions = (1..(if (state.numbers.isEmpty()) 10 else minOf(10, state.numbers.size)))
            .map { "选$it" }
        if (playOptions.isNotEmpty()) {
            val choices = LinearLayout(ui.context).apply {
                orientation = LinearLayout.HORIZONTAL
                fun choice(view: View) = addView(view, LinearLayout.LayoutParams(
                    0, ui.height(), 1f
                ).apply { setMargins(ui.dp(1), ui.dp(1), ui.dp(1), ui.dp(1)) })
                lateinit var guaranteeDropdown: TextView
                // Parses "选7" to 7, invalidates the State and re-fetches options because the valid
                // hit/keep pairs depend on n.
                val onPlayChanged: (String) -> Unit = { value ->
                    state.n = value.removePrefix("选").toInt()
                    changed(state)
                    if (state.numbers.isNotEmpty()) loadOptions(state)
                    refresh(state)
                }
                val playDropdown = ui.dropdown(
                    "${group}玩法", playOptions, "选${state.n}", onPlayChanged
                ) as TextView
                // Passes lambdas that read the State when invoked, so the choices follow later
                // number edits rather than the list captured at build time.
                ui.bindDropdown(
                    playDropdown, "${group}玩法", {
                        (1..(if (state.numbers.isEmpty()) 10 else minOf(10, state.numbers.size)))
                            .map { "选$it" }
                    }, { "选${state.n}" }, onPlayChanged
                )
                choice(playDropdown)
                // Created with no choices and a no-op handler; its real choices and handler come
                // through bindDropdown below.
                guaranteeDropdown = ui.dropdown(
                    "${group}中几保几", emptyList<String>(), "中N保N"
                ) { } as TextView
                val guaranteeChanged: (String) -> Unit = { value ->
                    val option = state.options.first {
                        it.getInt("n") == state.n && it.label == value
                    }
                    state.hit = option.getInt("zj")
                    state.keep = option.getInt("bj")
                    changed(state); state.status = option.estimate(); refresh(state)
                }
                ui.bindDropdown(guaranteeDropdown, "${group}中几保几", {
                    // While options are loading, an empty list is returned and a wait message is
                    // shown.
                    if (state.busy) {
                        ui.error("矩阵条件读取中，请稍候")
                        emptyList()
                    } else state.options
                        .filter { it.getInt("n") == state.n }
                        .map { it.label }
                }, { guaranteeDropdown.text.toString() }, guaranteeChanged)
                choice(guaranteeDropdown)
            }
            addView(choices)
            // Only non-draft states get an inline status line; the draft reports through its
            // guarantee label.
            val guaranteeStatus = if (state !== vacantGroup) {
                note(state.status).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    addView(this, LinearLayout.LayoutParams(-1, ui.dp(24)))
                }
            } else null
            // Child 0 is the play dropdown and child 1 the guarantee dropdown, matching the order
            // of the choice() calls above.
            controls[state] = Controls(
                choices.getChildAt(0) as TextView,
                choices.getChildAt(1) as TextView,
                guaranteeStatus
            )
            // Syncs the new labels with the State immediately after they are registered.
            refresh(state)
        }
        if (state !== vacantGroup) addView(row(listOf(
            (if (state.busy) "取消" else "计算矩阵")
                to {
                    if (state.busy) {
                        changed(state); ui.render(false)
                    } else calculateMatrix(state)
                },
            "重读条件" to {
                if (state.numbers.isEmpty()) ui.error("请先选号") else loadOptions(state)
                refresh(state)
            }
        )))
        // Shows a group's own matrix tickets once compute's per-group callback has stored them.
        if (state in groups && state.result != null) {
            val result = state.result!!
            addView(note("独立矩阵${result.optInt("count")}注，覆盖验证通过"))
            addView(note(
                ticketText(result.optJSONArray("tickets")), true
            ).fiveRowResult())
        }
    }

    /**
     * Requires idle state, picks and loaded options before sending the current n/hit/keep.
     */
    private fun calculateMatrix(state: State) {
        if (state.busy || state.numbers.isEmpty() || state.options.isEmpty()) {
            return ui.error("请先选择号码并等候矩阵条件读取完成")
        }
        compute(state, "single", JSONObject()
            .put("numbers", numbers(state)).put("n", state.n)
            .put("zj", state.hit).put("bj", state.keep))
    }

    /**
     * Sends every saved group's numbers and conditions as one joint request; joint.n is recomputed
     * first so it matches the groups sent.
     */
    private fun calculateJoint() {
        if (groups.any { it.busy }) return ui.error("请等待各组矩阵条件读取完成")
        joint.n = groups.sumOf { it.n }
        compute(joint, "joint", JSONObject().put("groups", JSONArray(groups.map {
            JSONObject().put("numbers", numbers(it)).put("n", it.n)
                .put("hit", it.hit).put("keep", it.keep)
        })))
    }

    /**
     * Builds the balanced generator card: pool size and ticket count fields, chart settings,
     * actions, a status line and any existing result.
     */
    fun balancedPanel() = ui.card("均衡组号") { layout ->
        layout.addView(note(
            "上方号码区编辑均衡号码池；各号码使用次数尽量相等，并减少注间重叠。"
        ))
        val fields = GridLayout(ui.context).apply { columnCount = 2 }
        // Invalidates only when the value actually differs, so re-emitting the same number keeps
        // the current result.
        fields.addView(ui.field("每注码数", balanced.n, 10, 1) {
            if (balanced.n != it) { balanced.n = it; changed(balanced) }
        }, cell())
        fields.addView(ui.field("生成N注", balanced.count, 2000, 1) {
            if (balanced.count != it) { balanced.count = it; changed(balanced) }
        }, cell())
        layout.addView(fields)
        // Only the chart reads this value, so changing it does not invalidate the balanced result.
        layout.addView(ui.field("同屏出N", balancedHit, balanced.n, 1) { balancedHit = it })
        layout.addView(ui.dropdown("同屏命中方式", listOf("以上", "固定"), balancedMatch) {
            balancedMatch = it; ui.render(false)
        }, LinearLayout.LayoutParams(-1, ui.height()))
        layout.addView(row(listOf(
            (if (balanced.busy) "取消" else "生成") to {
                if (balanced.busy) {
                    changed(balanced); ui.render(false)
                } else calculateBalanced(false)
            },
            "重新生成" to { calculateBalanced(true) },
            "清空" to ui.clear
        )))
        // Registered so that refresh can update balanced progress text in place.
        val status = note(balanced.status).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        balancedStatus = status
        layout.addView(status, LinearLayout.LayoutParams(-1, ui.dp(24)))
        // Registers the panel as visible, so invalidation can hide it without a full render.
        balanced.result?.let {
            val view = resultPanel(balanced, "均衡组号结果").also { panel ->
                visibleResult = balanced to panel
            }
            layout.addView(view)
        }
    }

    private fun calculateBalanced(regenerate: Boolean) {
        compute(balanced, "balanced", JSONObject()
            .put("numbers", numbers(balanced)).put("n", balanced.n)
            .put("count", balanced.count).put("regenerate", regenerate))
    }

    /**
     * Shared compute path. It ignores re-entry while busy, reports progress phases and, for joint,
     * per-group matrices, then stores the final result. Every callback checks the captured
     * revision.
     */
    private fun compute(state: State, operation: String, payload: JSONObject) {
        if (state.busy) return
        val revision = state.revision
        state.busy = true
        state.error = false
        state.status = "正在计算…"
        ui.render(false)
        engine.request(key(state), operation, payload, { phase ->
            if (revision == state.revision) { state.status = phase; ui.render(false) }
        }, { index, matrix ->
            // Show each group's matrix as it arrives during a joint calculation.
            if (revision == state.revision && state === joint && index in groups.indices) {
                groups[index].result = matrix
                ui.render(false)
            }
        }) { result ->
            if (revision != state.revision) return@request
            state.busy = false
            state.error = result.has("error")
            if (state.error) {
                state.result = null
                state.status = result.getString("error")
                ui.error(state.status)
            } else {
                state.result = result
                state.status = "计算完成，共${result.optInt("count")}注"
            }
            // Passes true only for a successful result whose panel is currently shown, as decided
            // by visibleResult.
            ui.render(!state.error && visibleResult(state))
        }
    }

    /**
     * Picks the single or joint result by scope alone and records the returned panel as the
     * visible one.
     */
    fun currentResultPanel(): View? {
        val state = when {
            scope == "joint" -> joint
            else -> single
        }
        state.result ?: return null
        return resultPanel(
            state, if (scope == "joint") "联合矩阵结果" else "旋转矩阵结果"
        ).also { visibleResult = state to it }
    }

    /**
     * Renders a result page: count header, verification notes, usage statistics for balanced
     * results, ticket rows, lineage, paging, cost and output actions.
     */
    private fun resultPanel(state: State, title: String) =
        ui.card(if (state === joint) "" else
            "$title · ${state.result!!.optInt("count")}注") { layout ->
            val result = state.result!!
            if (state === joint) {
                layout.addView(LinearLayout(ui.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        note("${result.optInt("count")}注").prominentResultCount(),
                        LinearLayout.LayoutParams(0, ui.height(), 1f))
                    addView(ui.button("说明", false) {
                        AlertDialog.Builder(ui.context).setTitle("联合矩阵说明")
                            .setMessage(jointExplanation(result))
                            .setPositiveButton("关闭", null).show()
                    }.apply {
                        this as TextView
                        textSize = 24f
                        contentDescription = "联合矩阵详细说明"
                    }, LinearLayout.LayoutParams(ui.dp(100), ui.height()))
                })
            } else {
                layout.addView(
                    note("${result.optInt("count")}注").prominentResultCount(),
                    LinearLayout.LayoutParams(-1, ui.height()))
            }
            if (state !== joint) {
                // Added only when the engine marks verification as passed. Joint-row results
                // describe the combined guarantee using n and keep.
                result.optJSONObject("verification")?.takeIf { it.optBoolean("passed") }?.let {
                    layout.addView(note(
                        if (result.optString("kind") == "jointRows") "每注" +
                            result.getInt("n") + "码 · 各组同时满足命中条件时，至少一注中" +
                            result.getInt("keep") + "码 · 组合验证通过"
                        else "覆盖验证通过"
                    ))
                }
            }
            if (state === balanced) {
                // Per-number usage, e.g. number 3 used twice prints "03:2次".
                val usage = result.getJSONArray("usage")
                layout.addView(note(
                    "覆盖${result.getInt("covered")}码 · 最大重叠${result.getInt("maxOverlap")}码 · 重复号码对${result.getInt("pairRepeats")}\n" +
                    (0 until usage.length()).joinToString("  ") {
                        usage.getJSONObject(it).let { item ->
                            "${item.getInt("number").toString().padStart(2, '0')}:${item.getInt("count")}次"
                        }
                    }
                ))
            }
            if (state !== joint) {
                result.optJSONArray("matrixResults")?.let { details ->
                    repeat(details.length()) { index ->
                        val item = details.getJSONObject(index)
                        layout.addView(note("第${index + 1}组独立矩阵${item.getInt("count")}注 · 选${item.getInt("n")} · 中${item.getInt("hit")}保${item.getInt("keep")} · 覆盖验证通过"))
                    }
                }
            }
            layout.addView(note(ticketText(result.getJSONArray("tickets")), true).apply {
                contentDescription = "$title 当前页号码"
            }.fiveRowResult())
            if (state !== joint) result.optJSONArray("lineage")?.let {
                layout.addView(note((0 until it.length()).joinToString("\n") { index ->
                    val row = it.getJSONArray(index)
                    // Lineage numbering continues across pages of 100, e.g. page 1 index 0 is
                    // ticket 101.
                    val globalIndex = result.optInt("page") * 100 + index + 1
                    "$globalIndex. " + (0 until row.length())
                        .joinToString("；") { position ->
                            val item = row.getJSONObject(position)
                            "第${item.getInt("group")}组第${item.getInt("row")}注"
                        }
                }).fiveRowResult())
            }
            val page = result.optInt("page")
            val pageCount = result.optInt("pageCount", 1)
            if (pageCount > 1) {
                layout.addView(note("第${page + 1}/${pageCount} 页，每页100注"))
                layout.addView(row(listOf(
                    "上一页" to { movePage(state, page - 1) },
                    "下一页" to { movePage(state, page + 1) }
                )))
            }
            layout.addView(ui.multiplier())
            // Cost is count × multiplier × 2, computed as a Long, e.g. 84 tickets × 3 gives 504元.
            // Plays above 10 numbers show the combination size instead.
            layout.addView(note(
                "${result.optInt("count")}注 × ${ui.multiplierValue()}倍" +
                    if (result.getInt("n") <= 10)
                        " · ${result.optInt("count") * ui.multiplierValue().toLong() * 2}元" else
                        " · 每组组合${result.getInt("n")}码"
            ))
            layout.addView(row(listOf(
                "复制号码" to { output(state, true) { ui.copy(it, title) } },
                "复制打票" to {
                    // Fetches the current page's text and turns each non-blank line into one
                    // ticket row.
                    output(state, false) { text ->
                        val rows = text.lines().filter { it.isNotBlank() }
                        val n = result.getInt("n")
                        ui.image(NativeCombinationCopyData.ticket(
                            ui.lotteryName(),
                            if (n <= 10) "选$n" else "组合$n",
                            rows.size.toLong(),
                            ui.multiplierValue(),
                            rows
                        ), "${ui.lotteryName()}打票")
                    }
                }
            )))
            // The balanced threshold is balancedHit capped at n. Other results use keep, falling
            // back to n, and always request exact matching.
            layout.addView(row(listOf("同屏出图" to {
                output(state, false) {
                    ui.chart(
                        it,
                        if (state === balanced) balancedHit.coerceAtMost(result.getInt("n"))
                        else result.optInt("keep", result.getInt("n")),
                        state !== balanced || balancedMatch == "固定", title
                    )
                }
            }, "清空" to ui.clear)))
        }.also { ui.resultPanel(it) }

    /**
     * Replaces the result with the requested page unless the State changed meanwhile; busy is not
     * set for paging.
     */
    private fun movePage(state: State, index: Int) {
        val revision = state.revision
        engine.request(key(state), "page", JSONObject().put("page", index)) { result ->
            if (revision != state.revision) return@request
            if (result.has("error")) {
                ui.error(result.getString("error"))
            } else {
                state.result = result
                ui.render(visibleResult(state))
            }
        }
    }

    /**
     * Requests either all tickets or the current page as text; output failures inside done become
     * a user-facing error.
     */
    private fun output(
        state: State, all: Boolean, done: (String) -> Unit
    ) {
        val revision = state.revision
        engine.request(
            key(state), "text",
            JSONObject().put("all", all).put("page", state.result?.optInt("page") ?: 0)
        ) { result ->
            if (revision != state.revision) return@request
            if (result.has("error")) {
                ui.error(result.getString("error"))
                return@request
            }
            try {
                done(result.getString("text"))
            } catch (error: Exception) {
                ui.error("结果输出失败：${error.message ?: error.javaClass.simpleName}。大量号码可使用导出全部保存TXT。")
            }
        }
    }

    /**
     * Reads the current groups list, e.g. group sizes 4 and 5 with n 9 give "4＋5＝9码/注".
     */
    private fun jointExplanation(result: JSONObject) = buildString {
        appendLine("${groups.joinToString("＋") { "${it.n}" }}＝${result.getInt("n")}码/注")
        appendLine("计算完成，共${result.getInt("count")}注")
        appendLine("每注${result.getInt("n")}码；各组同时满足命中条件时，至少一注中${result.getInt("keep")}码。")
        appendLine(if (result.optJSONObject("verification")?.optBoolean("passed") == true)
            "组合验证通过" else "组合尚未通过验证")
        result.optJSONArray("matrixResults")?.let { details ->
            repeat(details.length()) { index ->
                val item = details.getJSONObject(index)
                appendLine("第${index + 1}组独立矩阵${item.getInt("count")}注 · 选${item.getInt("n")} · 中${item.getInt("hit")}保${item.getInt("keep")} · 覆盖验证通过")
            }
        }
    }.trim()

    /**
     * Balanced mode shows only the balanced result. Otherwise a matrix result is visible only in
     * matrix mode with a matching scope.
     */
    private fun visibleResult(state: State): Boolean = when {
        state === balanced && balancedActive -> true
        mode != "matrix" || balancedActive -> false
        state === single && scope == "single" -> true
        state === joint && scope == "joint" -> true
        else -> false
    }

    /**
     * Prompts for drawn numbers and shows the engine's hit report in a second dialog.
     */
    private fun verify(state: State) {
        val input = EditText(ui.context).apply {
            hint = "输入本期20个开奖号码"; contentDescription = "快乐8开奖号码"
        }
        val dialog = AlertDialog.Builder(ui.context).setTitle("快乐8命中验证").setView(input)
            .setNeutralButton("填入最新开奖", null)
            .setNegativeButton("取消", null)
            .setPositiveButton("验证") { _, _ ->
                val revision = state.revision
                engine.request(
                    key(state), "verify", JSONObject().put("numbers", input.text.toString())
                ) { result ->
                    if (revision != state.revision) return@request
                    if (result.has("error")) ui.error(result.getString("error")) else
                        AlertDialog.Builder(ui.context).setTitle("命中验证")
                            .setMessage(result.getString("text"))
                            .setPositiveButton("关闭", null).show()
                }
            }.show()
        // Attached after show(), because AlertDialog buttons exist only then; a listener set this
        // way does not dismiss the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            ui.latestDraw { input.setText(it) }
        }
    }

    /**
     * Formats each row as zero-padded numbers, e.g. [[3,15]] becomes "03 15"; a null array gives
     * "".
     */
    private fun ticketText(rows: JSONArray?) =
        rows?.let { table ->
            (0 until table.length()).joinToString("\n") { row ->
                val line = table.getJSONArray(row)
                (0 until line.length()).joinToString(" ") { column ->
                    line.getInt(column).toString().padStart(2, '0')
                }
            }
        }.orEmpty()

    /**
     * Mono notes are larger, ink-coloured and monospaced for ticket grids; others are muted. All
     * are selectable.
     */
    private fun note(text: String, mono: Boolean = false) = TextView(ui.context).apply {
        this.text = text; textSize = if (mono) 14f else 12f
        appTextColor { if (mono) ui.ink() else ui.muted() }
        setPadding(0, ui.dp(5), 0, ui.dp(5)); setTextIsSelectable(true)
        if (mono) typeface = Typeface.MONOSPACE
    }

    /**
     * With a selected list, builds toggle choices. Without one, builds buttons and emphasises the
     * three primary compute labels.
     */
    private fun row(
        buttons: List<Pair<String, () -> Unit>>,
        selected: List<Boolean> = emptyList()
    ) = LinearLayout(ui.context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        buttons.forEachIndexed { index, (label, action) ->
            val view = if (selected.isEmpty()) {
                ui.button(label, label in listOf(
                    "联合计算", "生成", "计算矩阵"
                ), action)
            } else {
                ui.choice(label, selected[index], action)
            }
            addView(view, LinearLayout.LayoutParams(0, ui.height(), 1f)
                .apply { setMargins(ui.dp(1), ui.dp(1), ui.dp(1), ui.dp(1)) })
        }
    }

    /**
     * Zero width plus weight 1 splits the GridLayout columns equally.
     */
    private fun cell() = GridLayout.LayoutParams().apply {
        width = 0; height = GridLayout.LayoutParams.WRAP_CONTENT
        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        setMargins(ui.dp(1), ui.dp(1), ui.dp(1), ui.dp(1))
    }

    /**
     * Host-supplied callbacks for view creation, rendering, clipboard, images, charts and errors,
     * so the workbench never references host views directly.
     */
    class Ui(
        val context: Context,
        val dp: (Int) -> Int,
        val height: () -> Int,
        val ink: () -> Int,
        val muted: () -> Int,
        val card: (String, (LinearLayout) -> Unit) -> View,
        val button: (String, Boolean, () -> Unit) -> View,
        val choice: (String, Boolean, () -> Unit) -> View,
        val dropdown: (String, List<String>, String, (String) -> Unit) -> View,
        val bindDropdown: (
            View, String, () -> List<String>, () -> String, (String) -> Unit
        ) -> Unit,
        val refreshNumbers: () -> Unit,
        val field: (String, Int, Int, Int, (Int) -> Unit) -> View,
        val multiplier: () -> View, val multiplierValue: () -> Int,
        val render: (Boolean) -> Unit, val resultPanel: (View) -> Unit,
        val copy: (String, String) -> Unit,
        val image: (NativeCalculatorTicket, String) -> Unit,
        val lotteryName: () -> String,
        val chart: (String, Int, Boolean, String) -> Unit,
        val export: (String, String) -> Unit,
        val latestDraw: ((String) -> Unit) -> Unit,
        val changed: () -> Unit,
        val clear: () -> Unit, val error: (String) -> Unit
    )
}
