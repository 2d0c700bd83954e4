/*
 * Shows a member's profile card. When the loaded JSON has isSelf set, it also offers an in-place
 * editor for nickname, gender, birthday, region, bio and avatar. onCreate builds the fixed frame:
 * a top bar with back, title and a hidden save button, a notice strip and a scrolling content
 * column. It then either restores the profile JSON and draft from saved state or fetches them
 * through graph.api. renderProfile and renderEditor each clear and rebuild the content column from
 * the shared profile object. Every server write goes through runAction, which holds the busy flag,
 * disables controls and reports failures in the notice strip. A picked avatar goes through a crop
 * screen and waits in avatarFile until a save uploads it.
 */
package com.elvozo.app.chat.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.elvozo.app.MainActivity
import com.elvozo.app.R
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.OperatingChatSession
import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appHintColor
import com.elvozo.app.theme.appTextColor
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeMemberProfileActivity : Activity() {
    /**
     * Resolved on first use, which comes after onCreate has already called ChatGraph.ensure.
     */
    internal val graph: OperatingChatSession by lazy { OperatingChatSessions.forActivity(this) }
    /**
     * Main.immediate lets coroutine bodies touch views directly. SupervisorJob keeps one failed
     * child from cancelling the others. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val green: Int get() = AppColors.accent
    private val ink: Int get() = AppColors.text
    private val muted: Int get() = AppColors.muted
    /**
     * Set by runAction for the whole life of an action. saveProfile, runAction and
     * leaveEditorOrFinish refuse to proceed while it is true.
     */
    internal var busy = false
    /**
     * Only the latest load is kept, so loadProfile can cancel an older request before its response
     * overwrites profile.
     */
    private var loadJob: Job? = null
    internal var userId = 0L
    /**
     * Server JSON last loaded or restored. Both render methods read only from here.
     * onSaveInstanceState stores it only once it carries an "id".
     */
    internal var profile = JSONObject()
    /**
     * Snapshot of the signed-in identity taken when the screen opens. Saves and returned avatar
     * results are refused once AuthStore no longer treats it as current.
     */
    private val editorIdentity by lazy { AuthStore.snapshot() }
    private lateinit var scroll: ScrollView
    internal lateinit var content: LinearLayout
    private lateinit var title: TextView
    internal lateinit var notice: TextView
    internal lateinit var saveButton: View
    /**
     * True while the editor is shown. It decides what back does, which busy notice runAction
     * shows, and whether a draft bundle is saved.
     */
    private var editing = false
    private lateinit var nameInput: EditText
    private lateinit var bioInput: EditText
    private lateinit var regionInput: EditText
    /**
     * Held outside any view because dialogs set it. It is one of "", "male", "female" or "other".
     */
    private var gender = ""
    /**
     * ISO date such as "2000-01-15", or empty when unset.
     */
    private var birthday = ""
    /**
     * Cropped avatar waiting to be uploaded. It is deleted after a successful upload, when the
     * editor is left, or when the activity finishes.
     */
    internal var avatarFile: File? = null
    /**
     * Its tag is set in renderEditor to the subtitle TextView of the avatar card.
     */
    internal lateinit var avatarPreview: FrameLayout
    private lateinit var avatarButton: View

    override fun startActivity(intent: Intent) {
        // Every activity launched through startActivity here, including contacts and settings,
        // first has its intent passed through OperatingIdentity.inherit.
        super.startActivity(OperatingIdentity.inherit(this, intent))
    }

    private fun dp(value: Int) = ProfileStyle.dp(value)

    // JSON null and missing keys both read as an empty string
    private fun JSONObject.value(key: String) = if (isNull(key)) "" else optString(key)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        ChatGraph.ensure(this)
        // Reading the lazy property here fixes the identity snapshot at open time, before any
        // later login change can alter what AuthStore returns.
        editorIdentity
        // A missing extra reads as 0 and is reported below as an invalid id. The signed-in user's
        // own id is sent to the account page instead of this screen.
        userId = intent.getLongExtra(TARGET, 0L)
        if (userId > 0L && userId == AuthStore.userId()) {
            startActivity(NativeContactsActivity.accountIntent(this))
            finish(); return
        }
        val root = column().apply { appBackgroundColor { ProfileStyle.background } }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            appBackgroundColor { AppColors.panel }
            addView(FrameLayout(context).apply {
                contentDescription = "返回"
                appBackground { RippleDrawable(ColorStateList.valueOf(0x20177E67), null, ProfileStyle.shape(AppColors.panel)) }
                addView(ProfileGlyph(context, "back") { ink }, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
                // Same path as the system back key: it leaves the editor if one is open, otherwise
                // it finishes.
                setOnClickListener { leaveEditorOrFinish() }
            }, LinearLayout.LayoutParams(dp(52), dp(56)))
            title = text("个人资料", 18, { ink }, true)
            addView(title, LinearLayout.LayoutParams(0, dp(56), 1f))
            // Hidden until renderEditor shows it. runAction dims it and disables it while busy.
            saveButton = button("保存") { saveProfile() }.apply { visibility = View.GONE; minimumHeight = dp(36); setPadding(dp(14), dp(8), dp(14), dp(8)) }
            addView(saveButton, LinearLayout.LayoutParams(-2, dp(36)).apply { rightMargin = dp(16) })
        })
        // Notice strip shared by showNotice and showError. renderProfile and renderEditor hide it
        // again.
        root.addView(text("", 12).also {
            notice = it; it.visibility = View.GONE; it.setPadding(dp(16), dp(10), dp(16), dp(10))
            it.appBackgroundColor { AppColors.warningWash }
        })
        content = column().apply {
            // Focusable in touch mode so renderEditor can park focus here, which keeps the
            // keyboard from opening on the first field.
            setPadding(dp(16), dp(18), dp(16), dp(28)); isFocusableInTouchMode = true
        }
        scroll = ScrollView(this).apply { isFillViewport = true; clipToPadding = false; addView(content) }
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Bottom padding takes the larger of the navigation bar and keyboard insets. For example,
        // a 48px bar with a 900px keyboard gives 900px, so the content stays above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, inset ->
            val bars = inset.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = inset.getInsets(WindowInsetsCompat.Type.ime())
            view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
            inset
        }
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = ProfileStyle.background
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        // Content stays empty and no load is started.
        if (userId <= 0L) { showError("无法打开资料：用户编号无效"); return }
        // The key exists only if a profile with an "id" was saved, so a restore never renders an
        // empty object.
        if (state?.containsKey("profile") == true) {
            profile = JSONObject(state.getString("profile")!!)
            if (state.getBoolean("editing")) {
                // The saved avatar path is accepted only if the file still exists and sits
                // directly in cacheDir.
                state.getString("avatarFile")?.let { File(it) }
                    ?.takeIf { it.parentFile == cacheDir && it.exists() }
                    ?.let { avatarFile = it }
                renderEditor(state.getBundle("draft"))
            } else {
                renderProfile()
            }
        } else {
            loadProfile()
        }
    }

    /**
     * Replaces the content with a loading line. On failure it shows the message and a retry button
     * that calls this method again. Cancellation is rethrown so a superseded load draws nothing.
     */
    private fun loadProfile() {
        loadJob?.cancel()
        content.removeAllViews(); message("正在读取资料…")
        loadJob = scope.launch {
            try {
                profile = graph.api.getMemberProfile(userId); renderProfile()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                content.removeAllViews(); message(error.message ?: "资料加载失败")
                add(button("重新加载") { loadProfile() }, top = 12)
            }
        }
    }

    /**
     * Leaves editor mode: it resets the title, hides the notice and save button, and rebuilds the
     * whole card from profile.
     */
    private fun renderProfile() {
        editing = false; title.text = "个人资料"; notice.visibility = View.GONE; saveButton.visibility = View.GONE
        content.removeAllViews(); scroll.scrollTo(0, 0)
        // Chooses between the owner layout (edit, account, settings) and the visitor layout
        // (friend, follow, relation actions).
        val mine = profile.optBoolean("isSelf")
        val card = FrameLayout(this).apply {
            clipToOutline = true
            appBackground { ProfileStyle.shape(AppColors.panel, 22, AppColors.border) }
            addView(FrameLayout(context).apply {
                addView(ProfileCover(context), FrameLayout.LayoutParams(-1, -1))
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(20), dp(17), dp(20), 0)
                    addView(ProfileGlyph(context, "spark") { AppColors.text }, LinearLayout.LayoutParams(dp(16), dp(16)))
                    addView(text("  个人主页", 12, { AppColors.text }), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(text("星桥", 12, { 0xFF71917B.toInt() }, true))
                }, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
            }, FrameLayout.LayoutParams(-1, dp(110)))
            addView(column().apply {
                // The 74dp top padding over a 110dp cover makes the 80dp avatar span 74 to 154dp,
                // so it straddles the cover's lower edge.
                setPadding(dp(20), dp(74), dp(20), 0)
                addView(LinearLayout(context).apply {
                    gravity = Gravity.BOTTOM
                    addView(avatar(), LinearLayout.LayoutParams(dp(80), dp(80)))
                    addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
                    // Badge text: the owner's page, an accepted friend, or a plain profile for
                    // everyone else.
                    val relation = if (mine) "我的主页"
                    else if (profile.value("friendshipStatus") == "accepted") "已是好友" else "个人资料"
                    addView(text(relation, 11, { 0xFF54745F.toInt() }).apply {
                        setPadding(dp(9), dp(4), dp(9), dp(4))
                        appBackground { ProfileStyle.shape(AppColors.wash, 7) }
                    }, LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(5) })
                })
                addView(text(profile.value("displayName").ifBlank { "未设置昵称" }, 24, { ink }, true), lp(top = 14))
                // Falls back from elvozoId to username, then to a fixed placeholder when both
                // are blank.
                val cardId = profile.value("elvozoId").ifBlank { profile.value("username").ifBlank { "未设置" } }
                addView(text("星桥号  $cardId", 11), lp(top = 4))
                // Any gender value outside the three known ones gives an empty label, which the
                // filter below drops.
                val genderLabel = when (profile.value("gender")) { "male" -> "男"; "female" -> "女"; "other" -> "其他"; else -> "" }
                // A JSON null age is left out entirely. Otherwise it shows as the number followed
                // by the age suffix.
                val age = if (profile.isNull("age")) "" else "${profile.optInt("age")}岁"
                // The chip row is added only when at least one chip has text.
                listOf(genderLabel, age).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { values ->
                    addView(LinearLayout(context).apply {
                        values.forEach { value ->
                            addView(text(value, 11, { green }).apply {
                                setPadding(dp(9), dp(4), dp(9), dp(4))
                                appBackground { ProfileStyle.shape(AppColors.wash, 7) }
                            }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) })
                        }
                    }, lp(top = 12))
                }
                profile.value("region").takeIf { it.isNotBlank() }?.let { addView(text("地区  $it", 12, { muted }), lp(top = 10)) }
                // Each contact row appears only when its value is non-blank.
                listOf("phone" to "手机号", "wechat" to "微信号", "qq" to "QQ号").forEach { (key, label) ->
                    profile.value(key).takeIf { it.isNotBlank() }?.let { addView(text("$label  $it", 12, { muted }), lp(top = 8)) }
                }
                val signature = profile.value("bio").ifBlank {
                    if (mine) "还没有签名，写一句话介绍自己吧。" else "这个人还没有留下签名。"
                }
                addView(text(signature, 13, { muted }).apply { setLineSpacing(dp(3).toFloat(), 1f) }, lp(top = 15, bottom = 20))
                addView(divider(), lp(height = 1))
                addView(LinearLayout(context).apply {
                    setPadding(0, dp(16), 0, dp(18)); isBaselineAligned = false
                    listOf("followingCount" to "关注", "followerCount" to "粉丝", "likeCount" to "获赞").forEach { (key, label) ->
                        addView(column().apply {
                            gravity = Gravity.CENTER
                            // optLong yields 0 for a missing count, so absent stats still show as
                            // 0.
                            addView(text(profile.optLong(key).toString(), 23, { ink }, true).apply { gravity = Gravity.CENTER })
                            addView(text(label, 11).apply { gravity = Gravity.CENTER }, lp(top = 2))
                        }, LinearLayout.LayoutParams(0, -2, 1f))
                    }
                })
            })
        }
        // The enter delays (0, then 60ms for the actions) stagger the card and the buttons.
        add(card); enter(card, 0L)
        val actions = LinearLayout(this).apply {
            isBaselineAligned = false
            if (mine) addView(button("编辑资料", "edit") { renderEditor() },
                LinearLayout.LayoutParams(-1, -2))
            else {
                val status = profile.value("friendshipStatus")
                // Pending requests split on direction. Our own outgoing request gets a label that
                // the next lines render disabled at half alpha.
                val primary = when {
                    status == "accepted" -> "发消息"
                    status == "pending" && profile.value("requestDirection") == "outgoing" -> "申请中"
                    status == "pending" -> "通过申请"
                    else -> "加好友"
                }
                addView(button(primary, if (status == "accepted") "chat" else "plus") {
                    // The chosen label itself is passed to primaryAction.
                    runAction { runPrimaryAction(primary) }
                }.apply { isEnabled = primary != "申请中"; if (!isEnabled) alpha = .5f },
                    LinearLayout.LayoutParams(0, -2, 1.4f))
                val following = profile.optBoolean("isFollowing")
                addView(button(if (following) "已关注" else "关注", if (following) "check" else "plus", false) {
                    runAction { toggleFollow() }
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(10) })
            }
        }
        add(actions, top = 16); enter(actions, 60L)
        // requestFeature returning false means the account page could not be opened, and that is
        // reported in the notice strip.
        if (mine) add(button("账户权益与订单", filled = false) {
            if (!MainActivity.requestFeature(this, "account")) showError("账户页面未就绪，请稍后重试")
        }, top = 16)
        if (mine) add(button("全局设置", filled = false) {
            startActivity(NativeContactsActivity.settingsIntent(this))
        }, top = 12)
        if (!mine) {
            // Hidden panel that the relation button below toggles open and closed.
            val relation = column().apply { visibility = View.GONE }
            add(button("关系管理", "chevron", false) {
                relation.visibility = if (relation.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                enter(relation, 0L)
            }, top = 16)
            relation.addView(button(if (profile.optBoolean("blockedByMe")) "解除拉黑" else "加入黑名单", filled = false) {
                runAction { toggleBlock() }
            })
            // Deleting is offered only between accepted friends, and always behind a confirmation
            // dialog.
            if (profile.value("friendshipStatus") == "accepted") relation.addView(
                button("删除好友", filled = false) {
                    AlertDialog.Builder(this)
                        .setTitle("删除好友")
                        .setMessage("删除后聊天记录保留，重新添加需再次申请。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除") { _, _ -> runAction { removeFriendAndRefresh() } }
                        .show()
                }, lp(top = 8))
            add(relation, top = 8)
        }
        // Posted so the reset runs after the new children have been laid out.
        scroll.post { scroll.scrollTo(0, 0) }
    }

    /**
     * Draws the initial-letter placeholder first. loadAvatar then gets the inner frame (child 0),
     * and the local cropped file is passed only in preview mode. With neither a file nor a URL,
     * the placeholder stays.
     */
    internal fun avatar(preview: Boolean = false): View = FrameLayout(this).apply {
        addView(FrameLayout(context).apply {
            appBackground { ProfileStyle.shape(AppColors.wash, 20) }
            clipToOutline = true
            addView(text(ChatUi.avatarInitial(profile.value("displayName")), 30,
                { 0xFF386951.toInt() }, true).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(-1, -1))
        }, FrameLayout.LayoutParams(-1, -1))
        val uri = profile.value("avatarUrl")
        val local = if (preview) avatarFile else null
        if (local != null || uri.isNotBlank()) {
            scope.launch { AvatarLoader(getChildAt(0) as FrameLayout, this@NativeMemberProfileActivity, local, uri).load() }
        }
    }

    /**
     * Only the profile owner can reach the editor. Values in a restored draft take precedence over
     * the profile fields.
     */
    private fun renderEditor(draft: Bundle? = null) {
        if (!profile.optBoolean("isSelf")) return
        editing = true; title.text = "编辑资料"; notice.visibility = View.GONE
        saveButton.visibility = View.VISIBLE; content.removeAllViews(); scroll.scrollTo(0, 0)
        // Limits of 40, 200 and 40 characters are enforced by the LengthFilter that input
        // installs.
        nameInput = input("填写昵称", draft?.getString("name") ?: profile.value("displayName"), 40)
        bioInput = input("写一句话介绍自己…", draft?.getString("bio") ?: profile.value("bio"), 200, true)
        regionInput = input("填写地区", draft?.getString("region") ?: profile.value("region"), 40)
        gender = draft?.getString("gender") ?: profile.value("gender")
        birthday = draft?.getString("birthday") ?: profile.value("birthday")
        val avatarCard = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(16), dp(16), dp(16))
            appBackground { ProfileStyle.shape(AppColors.wash, 20) }
            addView(FrameLayout(context).apply { addView(avatar(true), FrameLayout.LayoutParams(-1, -1)); avatarPreview = this },
                LinearLayout.LayoutParams(dp(72), dp(72)))
            addView(column().apply {
                addView(text("个人头像", 16, { ink }, true))
                addView(text(if (avatarFile == null) "让朋友一眼认出你" else "已选择新头像，保存后生效", 11), lp(top = 6))
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(14); rightMargin = dp(8) })
            val button = text("更换", 13, { green }, true).apply {
                gravity = Gravity.CENTER; minimumHeight = dp(48); minimumWidth = dp(48)
                contentDescription = "更换头像"; appBackground {
                    RippleDrawable(ColorStateList.valueOf(0x18177E67),
                        ProfileStyle.shape(AppColors.panel, 12), null) }
                // Failures such as no app handling ACTION_GET_CONTENT show in the notice strip
                // instead of crashing.
                setOnClickListener {
                    try {
                        this@NativeMemberProfileActivity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).apply {
                            type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE)
                        }, PICK_AVATAR)
                    } catch (error: Exception) {
                        showError("无法打开相册：${error.message}")
                    }
                }
            }
            avatarButton = button; addView(button)
            // A tap anywhere on the card acts like the change button.
            setOnClickListener { avatarButton.performClick() }
        }
        // The preview keeps the subtitle line of the avatar card
        avatarPreview.tag = (avatarCard.getChildAt(1) as LinearLayout).getChildAt(1)
        add(avatarCard, bottom = 22); enter(avatarCard, 0L)
        add(text("基本信息", 13, { muted }, true), bottom = 10)
        val basic = column().apply {
            appBackground { ProfileStyle.shape(AppColors.panel, 18, AppColors.border) }
            setPadding(dp(16), 0, dp(16), 0)
        }
        // Name and region sit inline at the right end of their rows. Their text turns the accent
        // colour while focused.
        listOf(nameInput, regionInput).forEach { edit ->
            edit.gravity = Gravity.CENTER_VERTICAL or Gravity.END
            edit.setPadding(dp(8), dp(10), 0, dp(10)); edit.appBackground { null }
            edit.setOnFocusChangeListener { _, focused -> edit.appTextColor { if (focused) green else ink } }
        }
        // Rows whose value is not an EditText forward taps to that view, so the whole row opens
        // its dialog.
        fun field(label: String, view: View, last: Boolean = false) {
            basic.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(56)
                addView(text(label, 14, { ink }), LinearLayout.LayoutParams(dp(60), -2))
                addView(view, LinearLayout.LayoutParams(0, -2, 1f))
                if (view !is EditText) setOnClickListener { view.performClick() }
            })
            if (!last) basic.addView(divider(), lp(height = 1))
        }
        field("昵称", nameInput)
        // Parallel arrays. An unknown stored value gives indexOf -1, which is raised to 0 and
        // shown as the first label. For example, "male" maps to index 1 and the second label.
        val genderValues = arrayOf("", "male", "female", "other")
        val genderLabels = arrayOf("不公开", "男", "女", "其他")
        field("性别", choice(genderLabels[genderValues.indexOf(gender).coerceAtLeast(0)]).apply {
            setOnClickListener {
                // The dialog writes the value into gender and the label into the TextView that
                // choice stored as this row's tag.
                AlertDialog.Builder(this@NativeMemberProfileActivity)
                    .setTitle("性别")
                    .setSingleChoiceItems(genderLabels, genderValues.indexOf(gender).coerceAtLeast(0)) { dialog, which ->
                        gender = genderValues[which]; (tag as TextView).text = genderLabels[which]; dialog.dismiss()
                    }.setNegativeButton("取消", null).show()
            }
        })
        field("生日", choice(birthday.ifBlank { "未设置" }).apply choice@{
            setOnClickListener {
                // With no birthday set, the picker starts 18 years before today. Otherwise the
                // stored ISO string is parsed.
                val current = if (birthday.isBlank()) LocalDate.now().minusYears(18) else LocalDate.parse(birthday)
                // DatePicker months are zero-based, hence the +1 and -1. For example, picker month
                // 0 and day 15 in 2000 store "2000-01-15".
                DatePickerDialog(this@NativeMemberProfileActivity, { _, year, month, day ->
                    birthday = LocalDate.of(year, month + 1, day).toString(); (tag as TextView).text = birthday
                }, current.year, current.monthValue - 1, current.dayOfMonth).apply {
                    // Dates after today cannot be picked.
                    datePicker.maxDate = System.currentTimeMillis()
                    // The neutral button clears the birthday instead of picking a date.
                    setButton(DialogInterface.BUTTON_NEUTRAL, "不公开") { _, _ ->
                        birthday = ""
                        (this@choice.tag as TextView).text = "未设置"
                    }
                }.show()
            }
        })
        field("地区", regionInput, true)
        add(basic); enter(basic, 45L)
        // Positional arguments give a top margin of 9 and a bottom margin of 22.
        add(text("性别不公开、生日未设置时，不会在主页展示。", 11).apply { setLineSpacing(dp(2).toFloat(), 1f) }, 9, 22)
        val bioHeader = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text("个性签名", 13, { muted }, true), LinearLayout.LayoutParams(0, -2, 1f))
            // Starts from the prefilled bio length and is updated after every edit.
            addView(text("${bioInput.text.length}/200", 11) .also { counter ->
                bioInput.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(value: Editable?) { counter.text = "${value?.length ?: 0}/200" }
                })
            })
        }
        add(bioHeader, bottom = 10)
        bioInput.apply {
            minLines = 3; maxLines = 5; setPadding(dp(16), dp(14), dp(16), dp(14))
            appBackground { ProfileStyle.shape(AppColors.panel, 18, AppColors.border) }
            setOnFocusChangeListener { _, focused -> appBackground { ProfileStyle.shape(AppColors.panel, 18, if (focused) AppColors.muted else AppColors.border) } }
        }
        add(bioInput); enter(bioInput, 80L)
        // Focus moves to the content column so no field opens the keyboard. The scroll reset is
        // posted until after layout.
        content.requestFocus(); scroll.post { scroll.scrollTo(0, 0) }
    }

    /**
     * Stores its value TextView as the row's tag, which is how the gender and birthday dialogs
     * update the shown text.
     */
    private fun choice(value: String) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(52); isFocusable = true
        appBackground { RippleDrawable(ColorStateList.valueOf(0x18177E67), null, ProfileStyle.shape(AppColors.panel, 8)) }
        addView(text(value, 14, { ink }, false).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.END }.also { tag = it },
            LinearLayout.LayoutParams(0, -2, 1f))
        addView(ProfileGlyph(context, "next") { muted }, LinearLayout.LayoutParams(dp(15), dp(15)).apply { leftMargin = dp(8) })
    }

    /**
     * Single-line unless multi is set. The length filter caps the typed characters at limit.
     */
    private fun input(hint: String, value: String, limit: Int, multi: Boolean = false) =
        EditText(this).apply {
            this.hint = hint; setText(value); textSize = 14f; appTextColor { ink }
            appHintColor { AppColors.muted }
            isSingleLine = !multi; inputType = InputType.TYPE_CLASS_TEXT or
                if (multi) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
            if (multi) { minLines = 2; gravity = Gravity.TOP }
            filters = arrayOf(InputFilter.LengthFilter(limit)); minimumHeight = dp(48)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            appBackground { ProfileStyle.shape(AppColors.field, 11, AppColors.border) }
            setOnFocusChangeListener { _, focused -> appBackground { ProfileStyle.shape(
                if (focused) AppColors.panel else AppColors.field, 11, if (focused) AppColors.muted else AppColors.border) } }
        }

    /**
     * Steps in order: check the identity, send the text patch, possibly rewrite the stored login
     * name, upload the avatar, then reload. textSaved lets a failure report whether the text part
     * already went through.
     */
    private fun saveProfile() {
        if (busy) return
        // The trimmed nickname must be at least 2 characters, so " a " is rejected before any
        // request is sent.
        if (nameInput.text.toString().trim().length < 2) {
            nameInput.error = "昵称至少需要 2 个字"; nameInput.requestFocus(); return
        }
        // bio, region, gender and birthday are always sent, so empty values are sent as empty
        // strings.
        val patch = JSONObject().apply {
            put("bio", bioInput.text.toString().trim())
            put("region", regionInput.text.toString().trim())
            put("gender", gender); put("birthday", birthday)
            nameInput.text.toString().trim().takeIf { it.isNotBlank() }?.let { put("displayName", it) }
        }
        runAction {
            var textSaved = false
            try {
                check(AuthStore.isCurrentIdentity(editorIdentity)) { "登录身份已改变，请重新打开资料" }
                graph.api.updateAccountProfile(patch, editorIdentity)
                textSaved = true
                // The stored login record gets the new name only when graph.api.identityId is 0
                // and the snapshot has a non-blank token. A rejected saveIfCurrent aborts the rest
                // of the save.
                if (patch.has("displayName") && graph.api.identityId == 0L) {
                    editorIdentity.token?.takeIf { it.isNotBlank() }?.let { token ->
                        val committed = AuthStore.saveIfCurrent(this, token,
                            editorIdentity.userId, patch.getString("displayName"),
                            editorIdentity.lotteryVersion, editorIdentity.identityRevision)
                        check(committed.accepted) { "登录身份已改变，请重新选择附件" }
                    }
                }
                avatarFile?.also {
                    // Encoding runs on the IO dispatcher. The file is deleted only after the
                    // upload succeeds, so a failed upload keeps it for another attempt.
                    val data = withContext(Dispatchers.IO) { avatarDataUrl(it) }
                    graph.api.uploadAvatarDataUrl(data, editorIdentity)
                    it.delete(); avatarFile = null
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Rethrown with a prefix so runAction shows one message saying whether the text
                // was saved.
                throw IllegalStateException(
                    (if (textSaved) "文字资料已保存，头像上传失败：" else "保存失败：") +
                        (error.message ?: "请重试"), error)
            }
            hideKeyboard()
            try {
                // The data is already stored by now, so a failed reload gets its own message.
                refreshProfile()
                Toast.makeText(this, "资料已保存", Toast.LENGTH_SHORT).show()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                throw IllegalStateException("资料已保存，但刷新失败：${error.message}", error)
            }
        }
    }

    /**
     * Two-step avatar flow: a picked image is handed to the crop screen with read permission, and
     * the crop result's file path is applied. Results arriving after an identity change are
     * dropped with a notice.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || requestCode !in setOf(PICK_AVATAR, CROP_AVATAR)) return
        if (!AuthStore.isCurrentIdentity(editorIdentity)) {
            showError("登录身份已改变，请重新打开资料")
            return
        }
        if (requestCode == PICK_AVATAR) {
            val uri = data?.data ?: return
            try {
                startActivityForResult(Intent(this, NativeAvatarCropActivity::class.java)
                    .setData(uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), CROP_AVATAR)
            } catch (error: Exception) {
                showError(error.message ?: "无法打开头像编辑器")
            }
        } else {
            // The crop screen returns its file path in the "avatarFile" extra. A missing extra is
            // ignored.
            val path = data?.getStringExtra("avatarFile") ?: return
            runAction { applyAvatarPath(path) }
        }
    }

    /**
     * Throws to its caller on failure. saveProfile wraps that in its own message.
     */
    internal suspend fun refreshProfile() {
        profile = graph.api.getMemberProfile(userId); renderProfile()
    }

    /**
     * When disabling, each clickable view or EditText records its current enabled state in a tag.
     * When enabling, that state is restored, so a button that was already disabled stays disabled
     * afterwards.
     */
    internal fun setControlsEnabled(view: View, enabled: Boolean) {
        if (view.isClickable || view is EditText) {
            if (!enabled) {
                view.setTag(R.id.profile_original_enabled, view.isEnabled)
            }
            view.isEnabled = if (enabled) {
                view.getTag(R.id.profile_original_enabled) as? Boolean ?: view.isEnabled
            } else false
        }
        if (view is android.view.ViewGroup) {
            for (index in 0 until view.childCount) setControlsEnabled(view.getChildAt(index), enabled)
        }
    }

    /**
     * Locks the screen for one action: busy, disabled controls, dimmed save button and a progress
     * notice. Any failure other than cancellation ends in showError. The lock lifts in every other
     * case. On success the notice remains until a render hides it.
     */
    private fun runAction(action: suspend () -> Unit) {
        if (busy) return
        busy = true; setControlsEnabled(content, false)
        saveButton.isEnabled = false; saveButton.alpha = .5f
        showNotice(if (editing) "正在处理，请稍候…" else "正在提交…")
        scope.launch {
            runCatching { action() }.onFailure { error ->
                if (error is CancellationException) throw error
                showError(error.message ?: "操作失败，请稍后重试")
            }
            busy = false; setControlsEnabled(content, true)
            saveButton.isEnabled = true; saveButton.alpha = 1f
        }
    }

    private fun leaveEditorOrFinish() {
        // The back action is refused while an action runs, so a save cannot be left half shown.
        if (busy) { showNotice("正在处理，请稍候…"); return }
        if (editing) {
            hideKeyboard()
            // Leaving the editor throws away the draft and any unsent avatar file.
            avatarFile?.delete(); avatarFile = null; renderProfile()
        } else finish()
    }

    private fun hideKeyboard() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(content.windowToken, 0)
        content.clearFocus()
    }

    /**
     * The system back key follows the same path as the top-bar back button.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = leaveEditorOrFinish()
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Saved only once loaded (it has an "id"). Without it, a recreated screen fetches the
        // profile again.
        if (profile.has("id")) out.putString("profile", profile.toString())
        out.putBoolean("editing", editing)
        if (editing) out.putBundle("draft", Bundle().apply {
            putString("name", nameInput.text.toString()); putString("bio", bioInput.text.toString())
            putString("region", regionInput.text.toString()); putString("gender", gender)
            putString("birthday", birthday)
        })
        // onCreate re-checks this path before adopting the file.
        avatarFile?.let { out.putString("avatarFile", it.absolutePath) }
    }

    override fun onResume() { super.onResume(); ChatGraph.onActivityResumed() }
    override fun onPause() { ChatGraph.onActivityPaused(); super.onPause() }
    /**
     * The pending avatar is deleted only when finishing. Across a configuration change it is kept
     * for the restore.
     */
    override fun onDestroy() { scope.cancel(); if (isFinishing) avatarFile?.delete(); super.onDestroy() }
    private fun showNotice(value: String) { notice.text = value; notice.visibility = View.VISIBLE }
    /**
     * Also writes the message to ChatLog.
     */
    internal fun showError(value: String) { showNotice(value); ChatLog.w("native-profile: $value") }
    private fun message(value: String) { add(text(value, 14).apply { gravity = Gravity.CENTER; setPadding(0,dp(32),0,dp(32)) }) }
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun text(value: String, size: Int, color: () -> Int = { muted }, bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size.toFloat(); appTextColor { color() }
        gravity = Gravity.CENTER_VERTICAL; includeFontPadding = false
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    /**
     * A negative height such as -2 (wrap) passes through unchanged. A non-negative height is
     * converted from dp, so height 1 makes the 1dp dividers.
     */
    private fun lp(height: Int = -2, top: Int = 0, bottom: Int = 0) = LinearLayout.LayoutParams(-1, if (height >= 0) dp(height) else height).apply { topMargin = dp(top); bottomMargin = dp(bottom) }
    private fun add(view: View, top: Int = 0, bottom: Int = 0) = content.addView(view, lp(top = top, bottom = bottom))
    private fun divider() = View(this).apply { appBackgroundColor { AppColors.border } }
    /**
     * Skipped when animators are off, so views keep full alpha instead of being left at 0.
     */
    private fun enter(view: View, delay: Long) {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        view.alpha = 0f; view.translationY = dp(9).toFloat()
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(380).start()
    }
    /**
     * The label TextView is stored as the button's tag. The touch listener only scales the button
     * and returns false, so the click listener still fires.
     */
    private fun button(value: String, glyph: String? = null, filled: Boolean = true, action: () -> Unit): View =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER; minimumHeight = dp(48); setPadding(dp(16), dp(12), dp(16), dp(12))
            isClickable = true; isFocusable = true
            appBackground { RippleDrawable(ColorStateList.valueOf(if (filled) 0x30FFFFFF else 0x18177E67),
                ProfileStyle.shape(if (filled) AppColors.primary else AppColors.panel,
                    14, if (filled) null else AppColors.border), null) }
            fun tint(): Int = if (filled) AppColors.onPrimary else green
            if (glyph != null) addView(ProfileGlyph(context, glyph, ::tint), LinearLayout.LayoutParams(dp(19), dp(19)).apply { rightMargin = dp(8) })
            addView(text(value, 14, ::tint, true).also { tag = it })
            contentDescription = value; setOnClickListener { action() }
            setOnTouchListener { view, event ->
                if (ValueAnimator.areAnimatorsEnabled()) when (event.actionMasked) {
                    android.view.MotionEvent.ACTION_DOWN ->
                        view.animate().scaleX(.975f).scaleY(.975f).setDuration(120).start()
                    android.view.MotionEvent.ACTION_UP,
                    android.view.MotionEvent.ACTION_CANCEL ->
                        view.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
                }
                false
            }
        }
    companion object {
        /**
         * Request codes that onActivityResult uses to tell the picker result from the crop result.
         */
        private const val PICK_AVATAR = 8120
        private const val CROP_AVATAR = 8121
        private const val TARGET = "member_user_id"
        /**
         * Builds the launch intent for this screen. The id goes in the extra that onCreate reads
         * with a default of 0.
         */
        fun intent(context: Context, userId: Long) = Intent(context, NativeMemberProfileActivity::class.java).putExtra(TARGET, userId)
    }
}
