/*
 * Builds a scrolling-free Android panel that lists marketing production tasks: a tab header, a
 * horizontally scrolling row of status filter chips with a fade hint on the right edge, and a
 * content area. The content area shows a spinner, an error block, an empty state or one card per
 * task. Callers drive it through showLoading, showError and submit. submit stores the filter,
 * redraws the chips and the task count in the tabs, then keeps only tasks whose status falls in
 * the companion's status sets. Tapping a chip only changes the local selection and calls onFilter,
 * so the cards change only when the caller submits again. Card taps, the create and retry buttons
 * and the works tab all report out through the constructor callbacks.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import com.elvozo.app.nativeapp.NativeMarketingIcon
import com.elvozo.app.nativeapp.NativeProfessionalMarketingStyle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class NativeMarketingTaskListView(
    context: Context,
    private val onFilter: (NativeMarketingTaskFilter) -> Unit,
    private val onOpenTask: (NativeMarketingTask) -> Unit,
    private val onCreate: () -> Unit,
    private val onRefresh: () -> Unit,
    private val worksCount: Int,
    private val onOpenWorks: () -> Unit,
) : LinearLayout(context) {
	private val filters = LinearLayout(context).apply { orientation = HORIZONTAL }
	private val filterScroller = HorizontalScrollView(context)
	private val filterHint = FrameLayout(context)
	private val content = LinearLayout(context).apply { orientation = VERTICAL }
	/**
	 * The first callback handed to the tabs view is an empty lambda, so that event does nothing
	 * here.
	 */
	private val tabs = NativeMarketingTaskTabsView(context, {}, onOpenWorks, onRefresh)
	/**
	 * Shared by submit's default argument and the chip click handler; a click updates it before
	 * onFilter, so a later submit without a filter keeps the chip the user picked.
	 */
	private var selectedFilter: NativeMarketingTaskFilter = NativeMarketingTaskFilter.ALL
	/**
	 * A getter, so the colors are read fresh on every access instead of being captured when the
	 * view is built.
	 */
	private val palette get() = NativeProfessionalMarketingStyle.colors

	init {
		orientation = VERTICAL
		setPadding(dp(16), 0, dp(16), dp(22))
		addView(tabs, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
		filterScroller.apply {
			isHorizontalScrollBarEnabled = false
			// Left false so the chips keep their natural widths and the row can overflow and
			// scroll instead of being stretched to the screen width.
			isFillViewport = false
			contentDescription = "任务状态筛选，可左右滑动"
			addView(filters)
			// Every scroll re-checks whether content remains to the right, so the hint disappears
			// once the last chip is reached.
			setOnScrollChangeListener { _, _, _, _, _ -> updateFilterHint() }
		}
		// Fade over the right edge of the filter row; tapping it scrolls to the last filter.
		filterHint.apply {
			background = GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT,
				intArrayOf(
					Color.TRANSPARENT,
					palette.page,
				),
			)
			val hintIcon = ImageView(context).apply {
				setImageDrawable(NativeMarketingIcon("next", palette.muted, dp(14)))
				importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
			}
			addView(
				hintIcon,
				FrameLayout.LayoutParams(
					dp(14), dp(14), Gravity.END or Gravity.CENTER_VERTICAL,
				).apply { rightMargin = dp(2) },
			)
			contentDescription = "查看更多任务状态"
			// Asks for a scroll to the full row width; HorizontalScrollView clamps the target to
			// its maximum offset, so this lands at the end of the row.
			setOnClickListener { filterScroller.smoothScrollTo(filters.width, 0) }
		}
		addView(
			FrameLayout(context).apply {
				addView(
					filterScroller,
					FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
					),
				)
				// Added after the scroller so the FrameLayout draws it on top of the chips at the
				// right edge.
				addView(
					filterHint,
					FrameLayout.LayoutParams(
						dp(28),
						dp(34),
						Gravity.END or Gravity.CENTER_VERTICAL,
					),
				)
			},
			LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
				topMargin = dp(9)
			},
		)
		addView(
			content,
			LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
			).apply { topMargin = dp(10) },
		)
		// Starts with a task count of 0 and a spinner; real counts and cards appear only after the
		// first submit.
		tabs.render(0, worksCount, "tasks")
		renderFilters()
		showLoading()
		// Posted because canScrollHorizontally depends on measured widths, which are still zero
		// before the first layout pass.
		filterScroller.post { updateFilterHint() }
	}

	private fun updateFilterHint() {
		// Direction 1 means rightward, so the hint shows only while some chips are still off
		// screen to the right.
		filterHint.visibility = if (filterScroller.canScrollHorizontally(1)) VISIBLE else GONE
	}

	fun showLoading() {
		content.removeAllViews()
		content.addView(
			LinearLayout(context).apply {
				gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
				minimumHeight = dp(150)
				addView(
					ProgressBar(context).apply { contentDescription = "正在读取制作任务" },
					LayoutParams(dp(28), dp(28)),
				)
				addView(
					NativeMarketingTaskUi.body(context, "正在读取任务", muted = true).apply {
						textSize = 13f
						setPadding(dp(10), 0, 0, 0)
					},
				)
			},
			LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
		)
	}

	fun showError(message: String) {
		content.removeAllViews()
		content.addView(
			stateBlock(
				"任务暂时无法读取",
				message,
				"重新读取",
				onRefresh,
			),
		)
	}

	fun submit(tasks: List<NativeMarketingTask>, filter: NativeMarketingTaskFilter = selectedFilter) {
		selectedFilter = filter
		tabs.render(tasks.size, worksCount, "tasks")
		renderFilters()
		val visible = tasks.filter {
			when (filter) {
				NativeMarketingTaskFilter.ALL -> true
				NativeMarketingTaskFilter.PENDING_PAYMENT -> it.status == PENDING_PAYMENT
				// Any status outside TERMINAL counts as running, so an unknown status such as
				// "queued" appears under RUNNING.
				NativeMarketingTaskFilter.RUNNING -> it.status !in TERMINAL
				NativeMarketingTaskFilter.ATTENTION -> it.status in ATTENTION
				// FAILED_STATUS also holds "cancelled", so cancelled tasks show under this filter.
				NativeMarketingTaskFilter.FAILED -> it.status in FAILED_STATUS
				NativeMarketingTaskFilter.SUCCESS -> it.status in DONE
			}
		}
		content.removeAllViews()
		if (visible.isEmpty()) {
			val title = when (filter) {
				NativeMarketingTaskFilter.ALL -> "还没有制作任务"
				NativeMarketingTaskFilter.PENDING_PAYMENT -> "没有待付款任务"
				NativeMarketingTaskFilter.RUNNING -> "没有进行中的任务"
				NativeMarketingTaskFilter.ATTENTION -> "没有待处理的任务"
				NativeMarketingTaskFilter.FAILED -> "没有失败的任务"
				NativeMarketingTaskFilter.SUCCESS -> "还没有成功的任务"
			}
			val detail = when (filter) {
				NativeMarketingTaskFilter.ALL -> "完成的成片会出现在作品里。"
				NativeMarketingTaskFilter.PENDING_PAYMENT -> "待付款订单可在订单与支付记录中查看。"
				NativeMarketingTaskFilter.SUCCESS -> "完成制作后，成片会同时进入作品和成功任务。"
				else -> "可切换其他筛选查看。"
			}
			// Only the ALL filter offers a create button; the other empty states have text only,
			// because stateBlock skips the button when either value is null.
			val actionLabel = if (filter == NativeMarketingTaskFilter.ALL) "开始创作" else null
			val actionHandler = if (filter == NativeMarketingTaskFilter.ALL) onCreate else null
			content.addView(
				stateBlock(title, detail, actionLabel, actionHandler),
			)
			return
		}
		visible.forEachIndexed { index, task ->
			if (index > 0) content.addView(Space(context), LayoutParams(1, dp(8)))
			content.addView(taskCard(task), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
		}
	}

	private fun renderFilters() {
		filters.removeAllViews()
		// Chips are rebuilt in enum declaration order. Every chip except ALL gets a 6dp start
		// margin.
		NativeMarketingTaskFilter.entries.forEach { item ->
			val selectedState = selectedFilter == item
			val chipPalette = palette
			val textColor = if (selectedState) chipPalette.accent else chipPalette.text
			filters.addView(
				Button(context).apply {
					text = item.label
					textSize = 13f
					isAllCaps = false
					minWidth = 0
					minimumWidth = 0
					minHeight = dp(34)
					minimumHeight = dp(34)
					stateListAnimator = null
					gravity = Gravity.CENTER
					setPadding(dp(13), 0, dp(13), 0)
					setTextColor(textColor)
					background = RippleDrawable(
						ColorStateList.valueOf(palette.wash),
						NativeMarketingTaskUi.surface(
							context,
							if (selectedState) palette.wash else palette.field,
							if (selectedState) palette.accent else palette.border,
							17,
						),
						null,
					)
					contentDescription = if (selectedState) {
						"${item.label}，当前已选中"
					} else {
						"筛选${item.label}任务"
					}
					setOnClickListener {
						// Tapping the chip that is already selected does nothing, so onFilter
						// fires only on a real change.
						if (selectedFilter == item) return@setOnClickListener
						selectedFilter = item
						// All chips are rebuilt so that colors and accessibility labels follow the
						// new selection.
						renderFilters()
						onFilter(item)
					}
				},
				LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT,
				).apply {
					if (item != NativeMarketingTaskFilter.ALL) marginStart = dp(6)
				},
			)
		}
		// The row width may have changed after the rebuild, so the hint is re-checked after the
		// next layout.
		filterScroller.post { updateFilterHint() }
	}

	private fun taskCard(task: NativeMarketingTask): LinearLayout {
		val progressValue = task.progress
		return LinearLayout(context).apply {
			orientation = VERTICAL
			setPadding(dp(12), dp(11), dp(12), dp(10))
			background = NativeMarketingTaskUi.surface(context)
			addView(
				LinearLayout(context).apply {
					gravity = Gravity.TOP
					addView(
						NativeMarketingTaskUi.title(context, task.title.ifBlank { "门店视频" }, 15f).apply {
							maxLines = 2
							includeFontPadding = false
						},
						LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
					)
					addView(
						NativeMarketingTaskUi.status(context, task.statusLabel.ifBlank { task.status }, task.status).apply {
							textSize = 11f
							setPadding(dp(8), dp(3), dp(8), dp(3))
						},
						LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT,
						).apply { leftMargin = dp(9) },
					)
				},
			)
			val meta = listOf(task.sourceTemplate?.title, displayTime(task.updatedAt))
				.filter { !it.isNullOrBlank() }
				.joinToString(" · ")
				.ifBlank { "制作任务" }
			addView(
				NativeMarketingTaskUi.body(context, meta, muted = true).apply {
					textSize = 12f
					maxLines = 1
					includeFontPadding = false
					setPadding(0, dp(5), 0, 0)
				},
			)
			// && binds tighter than ||. The subtitle row appears when a stage is set, or when the
			// task is not terminal and has a progress value.
			if (task.stage.isNotBlank() || task.status !in TERMINAL && progressValue != null) {
				// Raw upper-case stage codes are not shown to the user.
				val stage = task.stage.takeIf { it.isNotBlank() && !it.matches(Regex("^[A-Z0-9_]{3,}$")) }
				// Progress is clamped before it is shown, so 142 becomes "100%". With progress 45
				// and stage "合成中" the text is "45% · 合成中". A stage like "RENDER_V2" matches the
				// code pattern and is dropped, leaving "45%".
				val subtitle = listOfNotNull(
					progressValue?.let { "${it.coerceIn(0, 100)}%" },
					stage,
				).joinToString(" · ")
				addView(
					NativeMarketingTaskUi.body(context, subtitle, muted = true).apply {
						textSize = 12f
						maxLines = 2
						includeFontPadding = false
						contentDescription = subtitle
					},
					LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT,
					).apply { topMargin = dp(8) },
				)
			}
			// The bar is drawn whenever progress is non-null, even for terminal tasks that get no
			// subtitle row.
			progressValue?.let {
				ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
					max = 100
					progress = it.coerceIn(0, 100)
					contentDescription = "制作进度$progress%"
					progressTintList = ColorStateList.valueOf(NativeProfessionalMarketingStyle.colors.accent)
					progressBackgroundTintList = ColorStateList.valueOf(NativeProfessionalMarketingStyle.colors.border)
					addView(
						this,
						LayoutParams(LayoutParams.MATCH_PARENT, dp(4)).apply { topMargin = dp(6) },
					)
				}
			}
			if (task.errorMessage.isNotBlank()) {
				addView(
					NativeMarketingTaskUi.body(context, displayError(task.errorMessage), muted = true).apply {
						textSize = 12f
						maxLines = 2
						setTextColor(0xffffb4ab.toInt())
						setPadding(0, dp(7), 0, 0)
					},
				)
			}
			// Order matters: "cancelled" is also in FAILED_STATUS, so it must be checked first to
			// get its own label.
			val hint = when {
				task.status in DONE -> "查看成片"
				task.status == PENDING_PAYMENT -> "去付款"
				task.status == "cancelled" -> "查看取消原因"
				task.status in FAILED_STATUS -> "查看失败原因"
				else -> "查看详情"
			}
			addView(
				NativeMarketingTaskUi.body(context, hint, muted = false).apply {
					textSize = 12f
					setTextColor(NativeProfessionalMarketingStyle.colors.accent)
					gravity = Gravity.END
					setPadding(0, dp(8), 0, 0)
					typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
				},
			)
			// The accessibility label uses the raw title, not the "门店视频" fallback shown on the
			// card.
			NativeMarketingTaskUi.makePressable(this, "打开任务：${task.title}") { onOpenTask(task) }
		}
	}

	private fun stateBlock(
		title: String,
		detail: String,
		actionLabel: String?,
		action: (() -> Unit)?,
	): LinearLayout = LinearLayout(context).apply {
		orientation = VERTICAL
		gravity = Gravity.CENTER
		minimumHeight = dp(150)
		setPadding(dp(20), dp(22), dp(20), dp(22))
		background = NativeMarketingTaskUi.surface(context)
		addView(NativeMarketingTaskUi.title(context, title, 16f).apply { gravity = Gravity.CENTER })
		addView(
			NativeMarketingTaskUi.body(context, detail, muted = true).apply {
				textSize = 12f
				gravity = Gravity.CENTER
				// Extra bottom padding is added only when a button label follows the detail text.
				setPadding(0, dp(6), 0, if (actionLabel == null) 0 else dp(12))
			},
		)
		// A button needs both a label and a handler; if either is missing, the block has no
		// button.
		if (actionLabel != null && action != null) {
			addView(compactButton(actionLabel, actionLabel, action))
		}
	}

	private fun compactButton(
		label: String,
		contentDescription: String,
		action: () -> Unit,
	): Button = Button(context).apply {
		text = label
		this.contentDescription = contentDescription
		// The refresh icon is attached only when the label is exactly this string.
		if (label == "刷新") {
			setCompoundDrawablesRelativeWithIntrinsicBounds(
				NativeMarketingIcon("refresh", palette.text, dp(18)),
				null,
				null,
				null,
			)
			compoundDrawablePadding = dp(5)
		}
		textSize = 13f
		isAllCaps = false
		minWidth = 0
		minimumWidth = 0
		minHeight = dp(34)
		minimumHeight = dp(34)
		stateListAnimator = null
		gravity = Gravity.CENTER
		setPadding(dp(12), 0, dp(12), 0)
		setTextColor(palette.text)
		background = RippleDrawable(
			ColorStateList.valueOf(palette.wash),
			NativeMarketingTaskUi.surface(context, palette.field, palette.border, 17),
			null,
		)
		setOnClickListener { action() }
	}

	/**
	 * && binds tighter than ||. A message is replaced when it mentions both "asset" and "not
	 * found", or when it contains "InvalidParameter". Matching ignores case, so "Asset X Not
	 * Found" is replaced. Any other message is shown as is.
	 */
	private fun displayError(value: String): String =
		if (value.contains("asset", ignoreCase = true) && value.contains("not found", ignoreCase = true) ||
			value.contains("InvalidParameter", ignoreCase = true)
		) {
			"真人素材或视频服务账号需要检查；点开任务详情处理。"
		} else {
			value
		}

	private fun displayTime(value: String): String {
		if (value.isBlank()) return ""
		// Text that is not an ISO-8601 instant is returned unchanged rather than dropped.
		val instant = runCatching { Instant.parse(value) }.getOrNull() ?: return value
		val time = instant.atZone(ZoneId.systemDefault())
		val today = Instant.now().atZone(ZoneId.systemDefault())
		// A timestamp from today shows only hours and minutes. One from earlier this year adds
		// month and day. Older ones show the full date with no time. All comparisons use the
		// device's default time zone.
		val pattern =
			if (time.toLocalDate() == today.toLocalDate()) "HH:mm" else if (time.year == today.year) "M月d日 HH:mm" else "yyyy年M月d日"
		return time.format(DateTimeFormatter.ofPattern(pattern))
	}

	/**
	 * Delegates dp conversion to NativeMarketingTaskUi using this view's context.
	 */
	private fun dp(value: Int): Int = NativeMarketingTaskUi.dp(context, value)

	private companion object {
		// Status strings are compared exactly, so a case difference puts a task outside every set.
		const val PENDING_PAYMENT = "awaiting_payment"
		val DONE = setOf("done", "completed")
		val FAILED_STATUS = setOf("failed", "cancelled")
		val ATTENTION = setOf("attention", "blocked")
		// The plus operator adds the single PENDING_PAYMENT string as one element. Any status
		// outside this union is treated as in progress by the RUNNING filter and by the card
		// subtitle.
		val TERMINAL = DONE + FAILED_STATUS + ATTENTION + PENDING_PAYMENT
	}
}
