/*
 * Builds a vertical panel with a scrolling list of profile rows above a fixed confirm button and a
 * manage button, and rebuilds that list from a state object on every render call. Rows never
 * change their own state. Taps go out through the callbacks: a selection with an id or null, an
 * action on a pending profile, confirm, or manage. The caller must then call render with the new
 * state to show the result. The optional bindPreview lambda fills preview images for non-blank
 * paths; its default does nothing, leaving only the framed background.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.elvozo.app.nativeapp.NativeMarketingIcon

// Picker for choosing an AI-generated character or a verified person profile,
// with pending profiles listed alongside their next authentication step.
internal class NativeMarketingProfilePickerView(
    context: Context,
    private val callbacks: NativeMarketingProfilePickerCallbacks,
    private val bindPreview: (ImageView, String) -> Unit = { _, _ -> },
) : LinearLayout(context) {
    // Shared helper for dp sizes, colors and styled widgets; every row built here draws from it.
    private val ui = NativeMarketingCreateUi(context)
    // The only container render clears; the two buttons added in init stay across renders.
    private val list = LinearLayout(context).apply { orientation = VERTICAL }
    // Kept as a field so render can relabel it for each state.
    private val confirm: Button

    init {
        orientation = VERTICAL
        setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(12))
        setBackgroundColor(ui.colors.panel)
        // Height 0 with weight 1 gives the ScrollView whatever space the two buttons leave, so the
        // buttons stay pinned at the bottom while the list scrolls.
        addView(
            ScrollView(context).apply {
                // Stretches the list to the viewport when its content is shorter than the visible
                // area.
                isFillViewport = true
                isVerticalScrollBarEnabled = false
                addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
        )
        // Both minimum-height properties are set to 48dp, matching the layout height given below,
        // so the button cannot shrink under that height.
        confirm = ui.primaryButton("完成") { callbacks.onConfirmProfile() }.apply {
            textSize = 15f
            minHeight = ui.dp(48)
            minimumHeight = ui.dp(48)
        }
        addView(confirm, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48)).apply { topMargin = ui.dp(10) })
        addView(
            ui.toolButton("管理人物档案", null) { callbacks.onManageProfiles() },
            LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(40)).apply { topMargin = ui.dp(2) },
        )
    }

    // Full rebuild each call: every row is dropped and re-added in a fixed order (AI row, ready
    // section, pending section, empty caption). Rows are never reused, so each click listener
    // captures the resource from the current state.
    fun render(state: NativeMarketingProfilePickerState) {
        list.removeAllViews()
        // Example: a confirmLabel of "用 TA 创作" with selectedId null (the AI row chosen) shows
        // "开始创作". The same label with selectedId "p1" is kept, and any other label passes through
        // unchanged.
        confirm.text = state.confirmLabel.takeUnless { it == "用 TA 创作" && state.selectedId == null }
            ?: "开始创作"
        // The AI row has a null id and a blank preview, so it shows the placeholder icon. It is
        // selected exactly when selectedId is null, and tapping it sends onProfileSelected(null).
        list.addView(profileRow(null, "不使用真人 · AI生成人物", "原创成年人物", "", state.selectedId == null))
        if (state.ready.isNotEmpty()) {
            list.addView(sectionTitle("可用真人档案"))
            // Each ready row gets a 1dp border divider above it, including the first, which sits
            // just under the section title. Selection compares ids, so rows sharing an id would
            // all show as selected.
            state.ready.forEach { resource ->
                list.addView(
                    View(context).apply { setBackgroundColor(ui.colors.border) },
                    LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(1)),
                )
                list.addView(
                    profileRow(resource.id, resource.name, resource.statusLabel, resource.previewPath, state.selectedId == resource.id),
                )
            }
        }
        if (state.pending.isNotEmpty()) {
            list.addView(sectionTitle("待完成认证"))
            // Pending rows cannot be selected; their taps go to onProfileAction rather than
            // onProfileSelected.
            state.pending.forEach { resource ->
                list.addView(
                    View(context).apply { setBackgroundColor(ui.colors.border) },
                    LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(1)),
                )
                list.addView(pendingRow(resource))
            }
        }
        // This caption shows only when both lists are empty. The AI row is still above it, so the
        // list always has at least one row.
        if (state.ready.isEmpty() && state.pending.isEmpty()) {
            list.addView(ui.caption("暂无可用真人档案，可添加人物照片后去认证").apply {
                setPadding(ui.dp(8), ui.dp(16), ui.dp(8), ui.dp(16))
            })
        }
    }

    private fun sectionTitle(label: String) = ui.caption(label).apply {
        textSize = 12f
        setPadding(ui.dp(8), ui.dp(14), ui.dp(8), ui.dp(6))
    }

    // Maps a profile's action to its button text. Any action not listed here falls through to the
    // manage label.
    private fun actionLabel(resource: NativeMarketingProfileResource) = when (resource.action) {
        NativeMarketingProfileAction.START_PERSON_AUTH -> "去认证"
        NativeMarketingProfileAction.CONTINUE_PERSON_AUTH -> "继续认证"
        NativeMarketingProfileAction.RETRY_PERSON_AUTH -> "重新认证"
        NativeMarketingProfileAction.REUPLOAD_PERSON -> "重新上传"
        else -> "去管理"
    }

    // The whole row and its trailing button both call onProfileAction with the same resource, so a
    // tap anywhere does the same thing. The content description joins name, status and action
    // label so screen readers announce the next step, which is why the preview is hidden from
    // accessibility.
    private fun pendingRow(resource: NativeMarketingProfileResource) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ui.dp(72)
        setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
        isClickable = true
        isFocusable = true
        contentDescription = "${resource.name}，${resource.statusLabel}，${actionLabel(resource)}"
        background = RippleDrawable(
            ColorStateList.valueOf(ui.colors.wash),
            ui.surface(ui.colors.panel, ui.colors.panel, 10),
            null,
        )
        setOnClickListener { callbacks.onProfileAction(resource) }
        addView(
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = ui.surface(ui.colors.field, ui.colors.border, 24)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // A blank path, whether empty or whitespace, shows the centered person icon. The
                // 10dp padding inside the 48dp frame leaves 28dp for the 24dp icon. Otherwise
                // bindPreview fills the view, using the CENTER_CROP set above.
                if (resource.previewPath.isBlank()) {
                    scaleType = ImageView.ScaleType.CENTER
                    setImageDrawable(NativeMarketingIcon("person", ui.colors.muted, ui.dp(24)))
                    setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
                } else {
                    bindPreview(this, resource.previewPath)
                }
            },
            LayoutParams(ui.dp(48), ui.dp(48)),
        )
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(ui.dp(12), 0, ui.dp(8), 0)
                addView(TextView(context).apply {
                    text = resource.name
                    textSize = 16f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setTextColor(ui.colors.text)
                    maxLines = 1
                }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(ui.caption(resource.statusLabel).apply {
                    textSize = 13f
                    maxLines = 1
                }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = ui.dp(3)
                })
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
        )
        addView(
            ui.toolButton(actionLabel(resource), null) { callbacks.onProfileAction(resource) }.apply {
                textSize = 12f
                minHeight = ui.dp(36)
                minimumHeight = ui.dp(36)
                setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4))
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, ui.dp(36)),
        )
    }

    // Shared by the AI row and the ready rows, where a null profileId marks the AI option. The
    // selected flag drives isSelected, the wash background, the spoken selected or unselected
    // state, and the check badge together, so they cannot disagree within one render.
    private fun profileRow(profileId: String?, name: String, statusLabel: String, previewPath: String, selected: Boolean) =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(72)
            setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
            isClickable = true
            isFocusable = true
            isSelected = selected
            contentDescription = "$name，$statusLabel，${if (selected) "已选择" else "未选择"}"
            background = RippleDrawable(
                ColorStateList.valueOf(ui.colors.wash),
                ui.surface(if (selected) ui.colors.wash else ui.colors.panel, ui.colors.panel, 10),
                null,
            )
            setOnClickListener { callbacks.onProfileSelected(profileId) }
            addView(
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = ui.surface(ui.colors.field, ui.colors.border, 24)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    if (previewPath.isBlank()) {
                        scaleType = ImageView.ScaleType.CENTER
                        setImageDrawable(NativeMarketingIcon("person", ui.colors.muted, ui.dp(24)))
                        setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
                    } else {
                        bindPreview(this, previewPath)
                    }
                },
                LayoutParams(ui.dp(48), ui.dp(48)),
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(ui.dp(12), 0, ui.dp(8), 0)
                    addView(
                        TextView(context).apply {
                            text = name
                            textSize = 16f
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            setTextColor(ui.colors.text)
                            maxLines = 1
                        },
                        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
                    )
                    addView(
                        ui.caption(statusLabel).apply { textSize = 13f; maxLines = 1 },
                        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(3) },
                    )
                },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            // The 32dp badge slot is added even when it is empty, so the text column has the same
            // width whether or not the row is selected.
            addView(
                ImageView(context).apply {
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    setImageDrawable(if (selected) NativeMarketingIcon("check", ui.colors.onPrimary, ui.dp(15)) else null)
                    background = if (selected) ui.surface(ui.colors.accent, ui.colors.accent, 16) else null
                    setPadding(ui.dp(7), ui.dp(7), ui.dp(7), ui.dp(7))
                },
                LayoutParams(ui.dp(32), ui.dp(32)),
            )
        }
}
