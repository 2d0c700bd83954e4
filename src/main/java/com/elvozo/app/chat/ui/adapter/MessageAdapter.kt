/*
 * Turns an in-memory list of chat messages into RecyclerView rows and binds each row to a layout
 * chosen by message type and by whether the current user sent it. The caller feeds messages
 * through replaceAll, appendUpsert and prependOlder. These build the rows list: a header row
 * first, then time dividers, system notices and message rows, with a divider added wherever
 * ChatUi.needDivider says the gap from the neighbouring message calls for one. Every holder binds
 * through BaseVH.bindBase and then its own content, and forwards every tap or long press to Host.
 * Adapter state such as the selection, the playing voice, transcription ids, the highlight and
 * pending send times is read during bind, so each change to it is followed by a notify call. Image
 * and video holders load media in uiScope coroutines, and a revision counter makes them drop
 * results that arrive after the holder was rebound.
 */
package com.elvozo.app.chat.ui.adapter

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.elvozo.app.R
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.data.NativeGroupRoleData
import com.elvozo.app.chat.data.NativeMediaPreparationData
import com.elvozo.app.chat.data.NativeMessageActionData
import com.elvozo.app.chat.media.ChatImageDrawable
import com.elvozo.app.chat.media.ChatMediaSize
import com.elvozo.app.chat.media.MediaCache
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.ChatUi
import com.elvozo.app.chat.ui.NativeBubbleColors
import com.elvozo.app.chat.ui.NativeChatBubbleAppearance
import com.elvozo.app.chat.ui.NativeGroupCheckinData
import com.elvozo.app.chat.ui.NativeMessageNameData
import com.elvozo.app.nativeapp.NativePlatformShare
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import android.graphics.Outline
import android.view.ViewOutlineProvider

/**
 * 原生版消息 RecyclerView：
 *   - 第 0 行是"加载历史"指示条（loading/暂无更多历史/加载失败重试），和真实消息一样是列表 item。
 *   - 消息来源是 Host 传入的内存列表（由 [replaceAll]/[appendUpsert] 显式喂入）。
 */
class MessageAdapter(
    private val host: Host,
    private val strSelfRecalled: String,
    private val strSenderRecalledFmt: String,
    private val strAdminRecalledFmt: String,
    internal val strReplyRecalled: String,
    private val strReplyRecalledAdminFmt: String,
    private val strReadState: String,
    // 群聊已读人数格式串
    private val strNReadFmt: String,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** 第 0 行（消息列表顶部）的指示条状态——由调用方 setHeaderState 设置 */
    enum class HeaderState { HIDDEN, LOADING, NO_MORE, ERROR }

    /** 列表事件回调：adapter 内部只发事件，具体业务由 Host 实现 */
    interface Host {
        /** 头像绑定交给 Host */
        fun bindAvatar(view: TextView, m: MessageEntity)

        /**
         * The returned Job is kept by TextVH as previewJob and cancelled in clearPlatformShare,
         * which runs on every rebind and on recycle, so a preview loading for an old message
         * cannot finish into a reused card view.
         */
        fun bindPlatformShare(view: NativePlatformShare.CardView, card: NativePlatformShare.Card): Job

        /** 所属会话是否群聊——决定是否展示群成员角色 */
        fun isGroup(): Boolean

        /** 本会话某成员的群角色（owner/admin/member）；无角色为 null。默认 null。 */
        fun memberRole(senderId: Long): String? = null

        /**
         * Called only from the header's error view, which is visible only while the header state
         * is ERROR.
         */
        fun onHeaderRetry()
        /**
         * Both media callbacks fire only outside multi-select and only while
         * NativeMediaPreparationData.active(m) is false; while media is still being prepared the
         * view has no click handlers at all.
         */
        fun onVideoClick(m: MessageEntity)
        fun onImageClick(m: MessageEntity)

        /** 点击接龙卡片 */
        fun onSolitaireClick(m: MessageEntity)

        /** 点击签到卡片 */
        fun onCheckinClick(m: MessageEntity)

        /**
         * Fired by a tap on the voice box outside multi-select; playback state comes back to the
         * adapter through setPlaying.
         */
        fun onAudioClick(m: MessageEntity)

        /** 语音条右端倍速按钮被点 */
        fun onSpeedClick()

        /**
         * Fired by a tap on the file box outside multi-select; in multi-select the same tap goes
         * to onMultiToggle.
         */
        fun onFileClick(m: MessageEntity)

        /** 点击合并转发卡片 */
        fun onMergedClick(m: MessageEntity)
        /**
         * anchor is the view that was long-pressed, so a popup can be placed against it. Notice
         * rows call this too, but only for recalled messages.
         */
        fun onMessageLongClick(anchor: View, m: MessageEntity)
        /**
         * Called in multi-select mode instead of the normal click action. The adapter does not
         * change its selection here; selection changes only through toggleSelected.
         */
        fun onMultiToggle(m: MessageEntity)

        /** 点击群聊已读人数 */
        fun onReadCountClick(m: MessageEntity)

        /** 发送失败后点击重试 */
        fun onFailedClick(m: MessageEntity)

        /** 点击回复引用 */
        fun onReplyClick(m: MessageEntity)
        /**
         * Receives the parsed card itself, not the message; in multi-select the card tap goes to
         * onMultiToggle instead.
         */
        fun onPlatformShareClick(card: NativePlatformShare.Card)
        /**
         * Compared with senderId to decide which side a message sits on. Bot messages never count
         * as the user's own, even when the ids match.
         */
        fun myUid(): Long

        /** 自己的显示名 */
        fun myDisplayName(): String

        /** 是否已有该 serverId 的消息 */
        suspend fun hasMessage(serverId: Long): Boolean

        /** 单聊对方的已读水位（serverId）；null 表示尚未读到任何消息 */
        fun peerLastRead(): Long?

        /** 点击他人头像 */
        fun onAvatarClick(m: MessageEntity)

        /** 长按头像（在线统计） */
        fun onAvatarLongClick(m: MessageEntity)
    }

    /**
     * Row view type ids. typeTime, typeTextMe and typeTextOther are instance fields holding 1, 3
     * and 4, so together with these constants every row kind has a distinct id and
     * onCreateViewHolder can inflate by id alone.
     */
    private companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_SYSTEM = 2
        private const val TYPE_IMAGE_ME = 5
        private const val TYPE_IMAGE_OTHER = 6
        private const val TYPE_AUDIO_ME = 7
        private const val TYPE_AUDIO_OTHER = 8
        private const val TYPE_FILE_ME = 9
        private const val TYPE_FILE_OTHER = 10
        private const val TYPE_VIDEO_ME = 11
        private const val TYPE_VIDEO_OTHER = 12
        private const val TYPE_MERGED_ME = 13
        private const val TYPE_MERGED_OTHER = 14
        private const val TYPE_SOLITAIRE_ME = 15
        private const val TYPE_SOLITAIRE_OTHER = 16
        private const val TYPE_CHECKIN_ME = 17
        private const val TYPE_CHECKIN_OTHER = 18

        /**
         * Payload sent only by the bubbleColors setter. The three-argument onBindViewHolder sees
         * it and recolours bubbles without rebinding content, which would restart media loads.
         */
        private const val PAYLOAD_CONVERSATION_APPEARANCE = "conversation-appearance"
        /**
         * Milliseconds a text or image message must stay in the sending state before its progress
         * indicator appears, so fast sends never flash a spinner.
         */
        private const val SENDING_VISIBLE_AFTER = 1_000L
    }

    /**
     * Main dispatcher because every coroutine here ends by touching views. SupervisorJob keeps one
     * failed media load or quote check from cancelling the others.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Row 0 is the Header after replaceAll. prependOlder inserts at index 1 and appendUpsert adds
     * at the end, so positions run oldest to newest.
     */
    private val rows = mutableListOf<MsgRow>()
    private val typeTime = 1
    private val typeTextMe = 3
    private val typeTextOther = 4
    /**
     * localIds of voice messages with a transcription in progress. setTranscribing changes it and
     * AudioVH reads it during bind.
     */
    private val transcribingIds = mutableSetOf<Long>()

    // 发送中消息首次出现的时间（localId -> uptime），用于延迟显示发送进度
    private val pendingSince = mutableMapOf<Long, Long>()
    /**
     * Read only by HeaderVH when position 0 is bound. setHeaderState writes it, and replaceAll
     * resets it to HIDDEN.
     */
    private var header = HeaderState.HIDDEN
    /**
     * localId of the voice message currently playing, or null. Compared during AudioVH.bind to
     * tint the icon and dim the box.
     */
    private var playingLocalId: Long? = null
    /**
     * serverId whose row gets the warning wash background. Set by highlight and cleared by its
     * timer.
     */
    private var highlightServerId: Long? = null

    /**
     * Read by every holder at bind time to swap click handlers, so each change to it is followed
     * by a full rebind.
     */
    var multiSelect = false
        private set
    var bubbleColors: NativeBubbleColors = NativeBubbleColors()
        set(value) {
            // Equal colors cause no work. A change notifies every row with the appearance payload,
            // so only bubble colors are rebound.
            if (field != value) {
                field = value
                notifyItemRangeChanged(0, itemCount, PAYLOAD_CONVERSATION_APPEARANCE)
            }
        }

    // 切速时整列表重绑生效
    private var currentSpeed = 1.0f

    /**
     * Every voice holder shows the speed label, so a change rebinds the whole list. Setting the
     * same speed again returns early.
     */
    fun setCurrentSpeed(s: Float) {
        if (currentSpeed == s) return
        currentSpeed = s
        notifyDataSetChanged()
    }

    /**
     * Holds localIds rather than serverIds, but only messages that have a serverId and are not
     * recalled are ever added.
     */
    private val selectedIds = mutableSetOf<Long>()

    // 列表尺寸变化时重新计算可见图片/视频气泡的尺寸
    private val viewportListener =
        View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                // The cast holds because this listener is added only in onAttachedToRecyclerView.
                // Only size changes get through the check above; a plain move with the same width
                // and height does not resize anything.
                val list = view as RecyclerView
                for (i in 0 until list.childCount) {
                    resizeMedia(list.getChildViewHolder(list.getChildAt(i)))
                }
            }
        }

    /**
     * Header, divider and notice rows map straight to their types. Message rows also split by
     * sender side so each side gets its own layout.
     */
    override fun getItemViewType(position: Int): Int = when (val row = rows[position]) {
        is MsgRow.Header -> TYPE_HEADER
        is MsgRow.TimeDivider -> typeTime
        is MsgRow.SystemNotice -> TYPE_SYSTEM
        is MsgRow.Message -> {
            val m = row.m
            // A bot message is always laid out on the other side, even if its senderId matches the
            // current user.
            val mine = m.messageType != "bot" && m.senderId == host.myUid()
            // Types not listed here, including text and bot, use the text layouts. System and
            // ticket-status messages never reach this branch because msgRowOf already turned them
            // into SystemNotice rows.
            when (m.messageType) {
                "image" -> if (mine) TYPE_IMAGE_ME else TYPE_IMAGE_OTHER
                "audio" -> if (mine) TYPE_AUDIO_ME else TYPE_AUDIO_OTHER
                "file" -> if (mine) TYPE_FILE_ME else TYPE_FILE_OTHER
                "video" -> if (mine) TYPE_VIDEO_ME else TYPE_VIDEO_OTHER
                "merged" -> if (mine) TYPE_MERGED_ME else TYPE_MERGED_OTHER
                "solitaire" -> if (mine) TYPE_SOLITAIRE_ME else TYPE_SOLITAIRE_OTHER
                "check-in" -> if (mine) TYPE_CHECKIN_ME else TYPE_CHECKIN_OTHER
                else -> if (mine) typeTextMe else typeTextOther
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        val holder = when (viewType) {
            TYPE_HEADER -> HeaderVH(inf.inflate(R.layout.item_msg_header_state, parent, false))

            // The time and system layouts must have a TextView as their root, because TimeVH and
            // SystemVH are built from the cast result.
            typeTime -> TimeVH(inf.inflate(R.layout.item_msg_time, parent, false) as TextView)
            TYPE_SYSTEM -> SystemVH(inf.inflate(R.layout.item_msg_system, parent, false) as TextView)
            TYPE_IMAGE_ME -> ImageVH(inf.inflate(R.layout.item_msg_image_me, parent, false))
            TYPE_IMAGE_OTHER -> ImageVH(inf.inflate(R.layout.item_msg_image_other, parent, false))
            TYPE_AUDIO_ME -> AudioVH(inf.inflate(R.layout.item_msg_audio_me, parent, false), mine = true)
            TYPE_AUDIO_OTHER -> AudioVH(inf.inflate(R.layout.item_msg_audio_other, parent, false), mine = false)
            TYPE_FILE_ME -> FileVH(inf.inflate(R.layout.item_msg_file_me, parent, false))
            TYPE_FILE_OTHER -> FileVH(inf.inflate(R.layout.item_msg_file_other, parent, false))
            TYPE_VIDEO_ME -> VideoVH(inf.inflate(R.layout.item_msg_video_me, parent, false))
            TYPE_VIDEO_OTHER -> VideoVH(inf.inflate(R.layout.item_msg_video_other, parent, false))

            TYPE_MERGED_ME -> MergedVH(inf.inflate(R.layout.item_msg_merged_me, parent, false))
            TYPE_MERGED_OTHER -> MergedVH(inf.inflate(R.layout.item_msg_merged_other, parent, false))
            TYPE_SOLITAIRE_ME -> SolitaireVH(inf.inflate(R.layout.item_msg_solitaire_me, parent, false))
            TYPE_SOLITAIRE_OTHER -> SolitaireVH(inf.inflate(R.layout.item_msg_solitaire_other, parent, false))
            TYPE_CHECKIN_ME -> CheckinVH(inf.inflate(R.layout.item_msg_checkin_me, parent, false))
            TYPE_CHECKIN_OTHER -> CheckinVH(inf.inflate(R.layout.item_msg_checkin_other, parent, false))
            typeTextMe -> TextVH(inf.inflate(R.layout.item_msg_text_me, parent, false))
            typeTextOther -> TextVH(inf.inflate(R.layout.item_msg_text_other, parent, false))
            else -> TextVH(inf.inflate(R.layout.item_msg_text_me, parent, false))
        }
        // itemView 交给主题统一换肤
        AppTheme.bindLayout(holder.itemView)
        return holder
    }

    /**
     * Full bind, reached directly or through the payload overload when the payloads are not purely
     * an appearance change.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is MsgRow.Header -> (holder as HeaderVH).bind(header, host)
            is MsgRow.TimeDivider -> {
                val divider = (holder as TimeVH).tv
                // The divider shows the compact time; the full time is put in the accessibility
                // description and in the dialog opened by a tap.
                divider.text = ChatUi.compactMessageTime(row.at)
                divider.contentDescription = "查看完整时间：${ChatUi.fullMessageTime(row.at)}"
                divider.setOnClickListener {
                    AlertDialog.Builder(divider.context)
                        .setTitle("消息时间")
                        .setMessage(ChatUi.fullMessageTime(row.at))
                        .setPositiveButton("关闭", null)
                        .show()
                }
            }
            is MsgRow.SystemNotice -> (holder as SystemVH).tv.let { view ->
                view.text = row.text
                // Only notices built from a recalled message carry recalledMessage. For those the
                // long press opens the message menu and returns true; plain system notices return
                // false, so the event is not consumed.
                view.setOnLongClickListener {
                    row.recalledMessage?.also { host.onMessageLongClick(view, it) } != null
                }
            }
            is MsgRow.Message -> {
                // Computed from the previous row, so it must be recomputed on every bind. This is
                // why inserting a row can change how its neighbours look.
                val showName = showName(position)
                val m = row.m
                when (holder) {
                    is TextVH -> holder.bind(m, host, showName, this)
                    is ImageVH -> holder.bind(m, host, showName, this)
                    is AudioVH -> holder.bind(m, host, showName, this)
                    is FileVH -> holder.bind(m, host, showName, this)
                    is VideoVH -> holder.bind(m, host, showName, this)
                    is MergedVH -> holder.bind(m, host, showName, this)
                    is SolitaireVH -> holder.bind(m, host, showName, this)
                    is CheckinVH -> holder.bind(m, host, showName, this)
                }
                // Applied after the holder's own bind so the bubble colors override anything the
                // content bind set. The own-message test matches getItemViewType.
                NativeChatBubbleAppearance.bind(
                    holder.itemView,
                    m.senderId == host.myUid() && m.messageType != "bot",
                    bubbleColors
                )
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // 只有换肤 payload 时只重绑气泡外观
        if (payloads.isNotEmpty() && payloads.all { it == PAYLOAD_CONVERSATION_APPEARANCE }) {
            // Non-message rows have no bubble, so an appearance-only payload leaves them
            // unchanged. The early return skips any content bind.
            val m = (rows.getOrNull(position) as? MsgRow.Message)?.m
            if (m != null) {
                NativeChatBubbleAppearance.bind(
                    holder.itemView,
                    m.senderId == host.myUid() && m.messageType != "bot",
                    bubbleColors
                )
            }
            return
        }
        // Empty or mixed payloads fall back to the base class, which calls the two-argument
        // onBindViewHolder.
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * Children whose adapter position is NO_POSITION, for example during a removal animation, give
     * -1; getOrNull turns that into null and they are skipped.
     */
    fun visibleMessages(list: RecyclerView): List<MessageEntity> = (0 until list.childCount).mapNotNull {
        (rows.getOrNull(list.getChildAdapterPosition(list.getChildAt(it))) as? MsgRow.Message)?.m
    }

    /** 重新绑定某个发送者在可见区域内的头像 */
    fun refreshVisibleAvatars(list: RecyclerView, senderId: Long) {
        // Only visible rows from this sender are touched, so an avatar that finished loading can
        // be shown without notifying the adapter.
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            val m = (rows.getOrNull(list.getChildAdapterPosition(child)) as? MsgRow.Message)?.m ?: continue
            if (m.senderId != senderId || m.messageType == "bot") continue
            val vh = list.getChildViewHolder(child) as? BaseVH ?: continue
            val me = m.senderId == host.myUid()
            // The initial and background are reset before host.bindAvatar so a holder that was
            // showing another sender never keeps their look while the new avatar loads.
            vh.avatar.text = ChatUi.avatarInitial(
                NativeMessageNameData.label(me, false, m.senderName, host.myDisplayName())
            )
            vh.avatar.appBackground { ChatUi.avatarBg(m.senderId) }
            host.bindAvatar(vh.avatar, m)
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Only image and video bubbles depend on the list's width, so other holders are left alone.
     */
    private fun resizeMedia(holder: RecyclerView.ViewHolder) {
        if (holder is ImageVH) holder.applyImageSize()
        if (holder is VideoVH) holder.applyVideoSize()
    }

    /**
     * Paired with the removal in onDetachedFromRecyclerView so one listener instance is tied to at
     * most the attached list at a time.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addOnLayoutChangeListener(viewportListener)
    }

    /**
     * Removed before the base call so no resize runs against a list the adapter is leaving.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnLayoutChangeListener(viewportListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Releases per-bind work: the share preview job, the pending spinner timer and any media load
     * with its drawable, so a recycled holder carries nothing into its next bind.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is TextVH) holder.clearPlatformShare()
        if (holder is BaseVH) holder.cancelSendingProgress()
        if (holder is ImageVH) holder.cancelLoad()
        if (holder is VideoVH) holder.cancelLoad()
        super.onViewRecycled(holder)
    }

    /**
     * The list width may have changed while the view was detached, so media size is reapplied. The
     * spinner timer is re-posted with whatever delay is left, and a stopped animated image
     * restarts.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        resizeMedia(holder)
        if (holder is BaseVH) holder.resumeSendingProgress()
        if (holder is ImageVH) holder.startAnimation()
    }

    /**
     * Only pauses the spinner timer, keeping progressTask, so onViewAttachedToWindow can resume
     * it. Animated images stop while off screen.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is BaseVH) holder.pauseSendingProgress()
        if (holder is ImageVH) holder.stopAnimation()
        super.onViewDetachedFromWindow(holder)
    }

    /** 替换全部消息，首行固定为 Header */
    fun replaceAll(msgs: List<MessageEntity>) {
        // Rows are rebuilt without per-row notifications and published with one
        // notifyDataSetChanged. The header always goes back to HIDDEN.
        rows.clear()
        rows.add(MsgRow.Header)
        msgs.forEach { appendUpsertSilent(it) }
        header = HeaderState.HIDDEN
        notifyDataSetChanged()
    }

    /** 读内存里已加载的消息快照 */
    fun snapshot(): List<MessageEntity> = rows.filterIsInstance<MsgRow.Message>().map { it.m }

    /**
     * Uses the same matching as upserts, so a message that has become a recall notice still counts
     * as contained.
     */
    fun containsMessage(message: MessageEntity): Boolean = indexOfMessage(message) >= 0

    /**
     * The pending send time is dropped even if the row is no longer present.
     */
    fun removeMessage(message: MessageEntity) {
        pendingSince.remove(message.localId)
        val index = indexOfMessage(message)
        if (index < 0) return
        rows.removeAt(index)
        notifyItemRemoved(index)
        // After the removal a divider left with no message below it is removed too. Example:
        // [Header, Div, A, Div, B]; removing A at 2 gives [Header, Div, Div, B], rows[1] and
        // rows[2] are both dividers, so index 1 goes.
        if (index > 0 && rows[index - 1] is MsgRow.TimeDivider &&
            (index >= rows.size || rows[index] is MsgRow.TimeDivider)
        ) {
            rows.removeAt(index - 1)
            notifyItemRemoved(index - 1)
        }
    }

    /** 追加新消息；已在列表里的按 id 就地更新 */
    fun appendUpsert(msgs: List<MessageEntity>) {
        // Each message either replaces its existing row in place, which can turn a message into a
        // recall notice, or is appended at the end. New messages go in arrival order and are not
        // sorted by createdAt.
        if (msgs.isEmpty()) return
        msgs.forEach {
            // Any status other than 0 means the message is no longer sending, so its spinner start
            // time is no longer needed.
            if (it.status != 0) pendingSince.remove(it.localId)
            val index = indexOfMessage(it)
            if (index >= 0) {
                val replacement = msgRowOf(it)
                // An existing row that compares equal to the new one is not notified, so repeated
                // upserts of an unchanged message do not trigger rebinds.
                if (rows[index] != replacement) {
                    rows[index] = replacement
                    notifyItemChanged(index)
                }
                return@forEach
            }
            // The tail may be two rows, a divider and the message, when the gap from the last
            // loaded message needs one.
            val inserted = buildTail(it)
            val start = rows.size
            rows.addAll(inserted)
            notifyItemRangeInserted(start, inserted.size)
        }
    }

    /**
     * 在 Header 之后插入更老的一批消息，返回净增行数。
     * 批内按时间插入分隔条，并重新判断批尾与原首条消息之间是否需要分隔条。
     */
    fun prependOlder(msgs: List<MessageEntity>): Int {
        // msgs must run oldest to newest, because prev carries each message's createdAt to the
        // next divider check. Example: batch [X, Y] with a divider before X only gives 3 rows;
        // with the old head's divider removed and re-added after Y, 4 rows are inserted and 1
        // removed, so the method returns 3.
        if (msgs.isEmpty()) return 0
        val inserted = mutableListOf<MsgRow>()
        // Null for the first message of the batch, the same input buildTail gives needDivider when
        // nothing is loaded.
        var prev: Long? = null
        msgs.forEach { m ->
            if (ChatUi.needDivider(prev, m.createdAt)) inserted += MsgRow.TimeDivider(m.createdAt)
            inserted += msgRowOf(m)
            prev = m.createdAt
        }
        // 原首条消息前的分隔条先去掉，再按批尾重新判断
        var boundaryDividerRemoved = 0
        // firstMessage includes recalled messages, so a recall notice at the top also counts as
        // the old head.
        val headMsg = firstMessage()
        // Row 1 is the old head's own divider, since Header sits at 0. It is removed and notified
        // before the insert so the adapter's positions stay in step.
        if (headMsg != null && rows.getOrNull(1) is MsgRow.TimeDivider) {
            rows.removeAt(1); notifyItemRemoved(1); boundaryDividerRemoved = 1
        }
        // The divider between the batch's last message and the old head is decided again, now that
        // the head has a real predecessor.
        if (headMsg != null && ChatUi.needDivider(prev, headMsg.createdAt)) inserted += MsgRow.TimeDivider(headMsg.createdAt)
        rows.addAll(1, inserted)  // 消息顶插在第 0 行 Header 之后
        notifyItemRangeInserted(1, inserted.size)
        // The net row change. Subtracting the removed divider keeps the count equal to how far the
        // old rows moved down.
        return inserted.size - boundaryDividerRemoved
    }

    /**
     * Before the first replaceAll the list is empty and row 0 does not exist yet, so only the
     * field is stored; the header is drawn from it on the next bind.
     */
    fun setHeaderState(state: HeaderState) {
        header = state
        if (rows.isNotEmpty()) notifyItemChanged(0)
    }

    /** 切换正在播放的语音，新旧两条都刷新 */
    fun setPlaying(localId: Long?, playing: Boolean) {
        // Example: playing 5, then setPlaying(7, true) refreshes 5 and 7. setPlaying(7, false)
        // clears the field and refreshes only 7 through prev. Restarting 7 refreshes it once,
        // because the second refresh is skipped when the ids match.
        val prev = playingLocalId
        playingLocalId = if (playing) localId else null
        prev?.let { refreshByLocalId(it) }
        playingLocalId?.let { if (prev == null || it != prev) refreshByLocalId(it) }
    }

    /** 标记语音转写中 */
    fun setTranscribing(localId: Long, on: Boolean) {
        // add and remove report whether the set changed, so repeating the same state triggers no
        // rebind.
        if (if (on) transcribingIds.add(localId) else transcribingIds.remove(localId)) refreshByLocalId(localId)
    }

    /**
     * Matches only live message rows, stopping at the first one; a message that has become a
     * recall notice is not refreshed by localId.
     */
    fun refreshByLocalId(localId: Long) {
        rows.forEachIndexed { i, r ->
            if (r is MsgRow.Message && r.m.localId == localId) {
                notifyItemChanged(i)
                return
            }
        }
    }

    /**
     * True when only the header, dividers or notices remain, including when every loaded message
     * has been recalled.
     */
    fun isEmpty(): Boolean = rows.none { it is MsgRow.Message }

    /**
     * Recomputed by a full scan on every read. Recall notices and unsent messages, whose serverId
     * is null, are not counted.
     */
    val maxServerId: Long?
        get() = rows.filterIsInstance<MsgRow.Message>().mapNotNull { it.m.serverId }.maxOrNull()

    /** 已加载消息中最小的 serverId */
    val oldestServerId: Long?
        get() = rows.filterIsInstance<MsgRow.Message>().mapNotNull { it.m.serverId }.minOrNull()

    /**
     * Also matches recall notices by the recalled message's serverId, so jumping to or
     * highlighting a recalled message still finds its row.
     */
    fun indexByServerId(serverId: Long): Int = rows.indexOfFirst {
        (it is MsgRow.Message && it.m.serverId == serverId) ||
            (it is MsgRow.SystemNotice && it.recalledMessage?.serverId == serverId)
    }

    /** 目标消息是否已在内存列表里 */
    internal fun isLoaded(serverId: Long): Boolean = indexByServerId(serverId) >= 0

    /** 在主线程作用域里启动协程 */
    internal fun uiLaunch(block: suspend () -> Unit): Job = uiScope.launch { block() }

    /** 高亮指定消息，2 秒后自动清除 */
    fun highlight(serverId: Long) {
        // The earlier timer is cancelled so it cannot clear a newer highlight early. The id is
        // stored before notifying so the rebind sees it.
        highlightJob?.cancel()
        val previous = highlightServerId
        highlightServerId = serverId
        previous?.takeIf { it != serverId }?.let { old ->
            indexByServerId(old).takeIf { it >= 0 }?.let { notifyItemChanged(it) }
        }
        indexByServerId(serverId).takeIf { it >= 0 }?.let { notifyItemChanged(it) }
        // The position is looked up again after the delay, because rows may have been added or
        // removed during the 2000 ms.
        highlightJob = uiScope.launch {
            delay(2000)
            highlightServerId = null
            indexByServerId(serverId).takeIf { it >= 0 }?.let { notifyItemChanged(it) }
        }
    }

    private var highlightJob: Job? = null

    /** 进入多选，可带上初始选中的消息 */
    fun enterMultiSelect(initial: MessageEntity?) {
        // The selection is cleared on entry, so no earlier selection survives into a new session.
        multiSelect = true
        selectedIds.clear()
        // Only a message with a serverId that is not recalled can start selected, the same rule
        // toggleSelected applies.
        if (initial != null && initial.serverId != null && !initial.recalled) selectedIds.add(initial.localId)
        notifyDataSetChanged()
    }

    /**
     * A full rebind puts back the normal click handlers and removes selection backgrounds.
     */
    fun exitMultiSelect() {
        multiSelect = false
        selectedIds.clear()
        notifyDataSetChanged()
    }

    /** 多选模式下点气泡：切换选中并刷新该条气泡背景，返回是否变为选中 */
    fun toggleSelected(m: MessageEntity): Boolean {
        // Unsent and recalled messages cannot be selected; the call returns false and changes
        // nothing.
        if (m.recalled || m.serverId == null) return false
        val selected = if (m.localId in selectedIds) {
            selectedIds.remove(m.localId)
            false
        } else {
            selectedIds.add(m.localId)
            true
        }
        // Rebinding the row updates its background through bindBaseBg, which reads selectedIds.
        refreshByLocalId(m.localId)
        return selected
    }

    /**
     * Counts localIds, so a selected message that was recalled later still counts until it is
     * deselected or the mode ends.
     */
    fun selectedCount(): Int = selectedIds.size

    /** 选中消息快照（按列表当前顺序）——合并转发/批量操作用 */
    fun selectedMessages(): List<MessageEntity> = rows.filterIsInstance<MsgRow.Message>()
        .map { it.m }.filter { it.localId in selectedIds }

    // —— 行构造：按前一条消息决定是否插入时间分隔 ——

    private fun buildTail(m: MessageEntity): List<MsgRow> {
        // The local rows list shadows the field; only the returned rows are added by appendUpsert.
        val last = lastMessage()
        val rows = mutableListOf<MsgRow>()
        if (ChatUi.needDivider(last?.createdAt, m.createdAt)) rows += MsgRow.TimeDivider(m.createdAt)
        rows += msgRowOf(m)
        return rows
    }

    /** 不发通知地追加（replaceAll 用） */
    private fun appendUpsertSilent(m: MessageEntity) {
        // Same divider rule as buildTail, but it writes straight into rows without looking up
        // existing entries or notifying, because replaceAll notifies once at the end.
        val last = lastMessage()
        if (ChatUi.needDivider(last?.createdAt, m.createdAt)) rows += MsgRow.TimeDivider(m.createdAt)
        rows += msgRowOf(m)
    }

    /**
     * The recall check comes first, so a recalled message of any type, system messages included,
     * shows recall text and keeps its entity for the long-press menu.
     */
    private fun msgRowOf(m: MessageEntity): MsgRow = if (m.recalled) MsgRow.SystemNotice(recallText(m), m)
    else if (m.messageType == "system" || m.messageType == "ticket-status") MsgRow.SystemNotice(m.content)
    else MsgRow.Message(m)

    private fun recallText(m: MessageEntity): String {
        // Example: recalledBy 9 and senderId 5 gives the admin format with recalledByName.
        // recalledBy null with the user's own senderId gives strSelfRecalled; otherwise the sender
        // format with senderName, or a default label.
        val by = m.recalledBy
        // 撤回人不是发送者本人时按管理员撤回显示
        return if (by != null && by != m.senderId) String.format(strAdminRecalledFmt, m.recalledByName ?: "")
        else if (m.senderId == host.myUid()) strSelfRecalled
        else String.format(strSenderRecalledFmt, m.senderName ?: "对方")
    }

    /**
     * Linear scan, so each upsert costs time in proportion to the loaded rows.
     */
    private fun indexOfMessage(m: MessageEntity): Int {
        rows.forEachIndexed { index, row ->
            if (row is MsgRow.SystemNotice &&
                row.recalledMessage?.let { NativeMessageActionData.sameMessage(it, m) } == true
            ) return index
            // && binds tighter than ||, so a matching localId is always enough, and a serverId
            // match counts only when the incoming message has one. This lets a sent message
            // replace its local row when it arrives with a new serverId.
            if (row is MsgRow.Message && (m.serverId != null && row.m.serverId == m.serverId || row.m.localId == m.localId)) return index
        }
        return -1
    }

    /**
     * Header, dividers and plain system notices have no entity; recall notices give the recalled
     * message.
     */
    private fun entityOf(row: MsgRow): MessageEntity? = when (row) {
        is MsgRow.Message -> row.m
        is MsgRow.SystemNotice -> row.recalledMessage
        else -> null
    }

    /**
     * Walks from the end and skips rows without an entity, so the divider check for a new message
     * compares with the newest real message, recalled ones included.
     */
    private fun lastMessage(): MessageEntity? = rows.asReversed().firstNotNullOfOrNull { entityOf(it) }

    private fun firstMessage(): MessageEntity? = rows.firstNotNullOfOrNull { entityOf(it) }

    /**
     * Position 0 is the header and 1 is the first row below it; both return true.
     */
    private fun showName(position: Int): Boolean {
        // 0 是头部、1 是首条消息
        if (position <= 1) return true
        // Non-message rows return true as well.
        val current = rows.getOrNull(position) as? MsgRow.Message ?: return true
        val previous = rows.getOrNull(position - 1)
        // A divider, notice or header before a message always shows the name again, even when the
        // same sender continues after it.
        return previous !is MsgRow.Message || previous.m.senderId != current.m.senderId
    }

    /** 附件元数据里的语音时长（秒）；缺失或解析失败为 0 */
    internal fun audioDurationOf(m: MessageEntity): Int = try {
        // A null meta becomes an empty string, which JSONObject rejects, so a message without
        // metadata reports 0 seconds.
        JSONObject(m.attachmentMeta ?: "").optInt("duration_seconds", 0)
    } catch (_: Exception) { 0 }

    /**
     * Shared parts of all message layouts. Only the avatar is required; the other views are looked
     * up as nullable because some layouts leave them out, and each use checks for null.
     */
    open class BaseVH(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: TextView = v.findViewById(R.id.chat_avatar)
        val name: TextView? = v.findViewById(R.id.chat_sender_name)
        val deliveryState: View? = v.findViewById(R.id.chat_delivery_state)
        val sending: View? = v.findViewById(R.id.chat_sending)
        val failed: TextView? = v.findViewById(R.id.chat_failed)
        val readState: TextView? = v.findViewById(R.id.chat_read_state)
        val quote: View? = v.findViewById(R.id.chat_quote)
        val quoteText: TextView? = v.findViewById(R.id.chat_quote_text)
        fun bindBase(m: MessageEntity, host: Host, showName: Boolean, adapter: MessageAdapter) {
            // Needs a positive senderId as well, so a message with id 0 or below is never treated
            // as the user's own, even if myUid returns the same value.
            val me = m.messageType != "bot" && m.senderId > 0 && m.senderId == host.myUid()
            // 自己发的图片/视频为发送状态预留空间
            val reserveDelivery = me && m.messageType in setOf("image", "video")
            // Stored for refreshDeliveryState, which keeps the delivery row INVISIBLE rather than
            // GONE for the user's own images and videos.
            reserveDeliverySpace = reserveDelivery
            deliveryState?.minimumHeight = if (reserveDelivery) ChatUi.dp(17) else 0

            ChatLog.d("avatar:senderId=${m.senderId} myUid=${host.myUid()} senderName=${m.senderName} userName=${AuthStore.userName()} me=$me")
            // The label comes from whether the message is the user's own, whether it is from a
            // bot, the sender name, and the user's display name.
            val displayName = NativeMessageNameData.label(me, m.messageType == "bot", m.senderName, host.myDisplayName())
            avatar.text = ChatUi.avatarInitial(displayName)
            avatar.appBackground { ChatUi.avatarBg(m.senderId) }
            host.bindAvatar(avatar, m)

            avatar.contentDescription = when {
                m.messageType == "bot" -> "群机器人头像"
                else -> "${if (me) "我" else m.senderName.orEmpty()}的头像，长按查看在线统计"
            }
            val bot = m.messageType == "bot"
            // Set after host.bindAvatar, so a bot row shows the fixed initial no matter what the
            // host bound.
            if (bot) avatar.text = "机"
            // Taps do nothing in multi-select, or on the user's own or a bot avatar.
            avatar.setOnClickListener { if (!adapter.multiSelect && !me && !bot) host.onAvatarClick(m) }
            avatar.setOnLongClickListener {
                // Returning false in these cases leaves the long press unconsumed, so it reaches
                // the parent.
                if (adapter.multiSelect || bot || m.senderId <= 0) {
                    false
                } else {
                    host.onAvatarLongClick(m)
                    true
                }
            }

            // 头像触控区扩到不小于 48dp，不改布局
            avatar.post {
                (avatar.parent as? View)?.let { parent ->
                    val area = Rect()
                    // Read inside post so the avatar has been laid out and its hit rect is real.
                    avatar.getHitRect(area)
                    val target = ChatUi.dp(48)
                    // Example: a 36 by 36 dp avatar is 12 dp short of 48 on each axis, so it grows
                    // 6 dp on every side. A negative inset grows the rect; an avatar already 48 dp
                    // or larger is not enlarged.
                    area.inset(-maxOf(0, target - area.width()) / 2, -maxOf(0, target - area.height()) / 2)
                    // The parent holds a single TouchDelegate, so this replaces any delegate set
                    // on it before.
                    parent.touchDelegate = TouchDelegate(area, avatar)
                }
            }
            name?.visibility = if (showName) View.VISIBLE else View.GONE

            // 群聊按成员角色显示名字，有角色时加粗；单聊恒 null
            val role = if (host.isGroup() && !bot) host.memberRole(m.senderId) else null
            // A null role, always the case outside groups and for bots, gives
            // NativeGroupRoleData.name its plain form.
            name?.text = NativeGroupRoleData.name(displayName, role)
            name?.appTextColor { AppColors.muted }
            // Bold only when the role has a label, so an ordinary member keeps normal weight.
            name?.setTypeface(null, if (NativeGroupRoleData.label(role) != null) Typeface.BOLD else Typeface.NORMAL)

            // 发送状态：status 0 发送中、2 失败；文本/图片发送中满 1 秒才显示进度
            cancelSendingProgress()
            // Only the user's own messages with status 0 show a spinner.
            val sending = me && m.status == 0
            val mediaPreparing = NativeMediaPreparationData.active(m)
            // Only layouts that contain the preparing label use it; the fallback text depends on
            // whether the message is a video.
            itemView.findViewById<TextView>(R.id.chat_media_preparing)?.let { preparing ->
                preparing.visibility = if (mediaPreparing) View.VISIBLE else View.GONE
                val fallback = if (m.messageType == "video") "正在准备视频…" else "正在准备图片…"
                preparing.text = m.content.takeIf { mediaPreparing && it.isNotBlank() } ?: fallback
                preparing.appTextColor { AppColors.muted }
            }
            // Only text and image get the delay. Example: first seen at 10_000 ms gives progressAt
            // 11_000; a bind at 10_400 hides the spinner and posts a task for the remaining 600
            // ms, and a bind at 11_200 shows it at once.
            if (sending && !mediaPreparing && m.messageType in setOf("text", "image")) {
                // getOrPut keeps the first time across rebinds and recycling, so the one second
                // counts from when the message first appeared.
                val begun = adapter.pendingSince.getOrPut(m.localId) { SystemClock.uptimeMillis() }
                progressAt = begun + SENDING_VISIBLE_AFTER
                this.sending?.visibility =
                    if (SystemClock.uptimeMillis() >= progressAt) View.VISIBLE else View.GONE
                if (this.sending?.visibility != View.VISIBLE) {
                    // The task refreshes the delivery row too, since its visibility depends on the
                    // spinner.
                    progressTask = Runnable {
                        this.sending?.visibility = View.VISIBLE
                        refreshDeliveryState()
                    }
                    resumeSendingProgress()
                }
            } else {
                // Any other case drops the stored time, so if the message enters the delayed path
                // again the delay starts over.
                adapter.pendingSince.remove(m.localId)
                this.sending?.visibility = if (sending) View.VISIBLE else View.GONE
            }
            failed?.let {
                // Status 2 shows the failed marker only on the user's own messages. The click
                // listener is set even while the marker is hidden.
                it.visibility = if (me && m.status == 2) View.VISIBLE else View.GONE
                it.setOnClickListener { host.onFailedClick(m) }
            }

            // The background is given as a lambda so the theme can re-evaluate it.
            itemView.appBackgroundColor { bindBaseBg(adapter, m) }
            bindQuote(m, host, adapter)
            bindReadState(m, host, adapter)
            // Runs last because it reads the spinner, failed marker and read state visibilities
            // set above.
            refreshDeliveryState()
        }

        /**
         * Selection wins over highlight. 0 is the transparent color int, used when neither
         * applies.
         */
        private fun bindBaseBg(adapter: MessageAdapter, entity: MessageEntity): Int = when {
            adapter.multiSelect && entity.localId in adapter.selectedIds -> AppColors.blueWash
            entity.serverId != null && entity.serverId == adapter.highlightServerId -> AppColors.warningWash
            else -> 0
        }

        private fun bindQuote(m: MessageEntity, host: Host, adapter: MessageAdapter) {
            // Layouts without a quote block skip this.
            val quote = quote ?: return
            val quoteText = quoteText ?: return
            val replyTo = m.replyToServerId
            // A recalled reply shows no quote, even when replyToServerId is set.
            if (replyTo == null || m.recalled) {
                quote.visibility = View.GONE
                return
            }
            quote.visibility = View.VISIBLE
            // A malformed preview becomes null, so the quote shows empty sender and snippet around
            // the separator.
            val preview = try {
                m.replyPreview?.let { JSONObject(it) }
            } catch (_: Exception) {
                null
            }
            val withdrawn = preview?.optBoolean("recalled", false) == true
            val removedByAdmin = preview?.optBoolean("recalled_by_admin", false) == true
            // The tag marks which message the text belongs to, so the async check below can tell
            // the holder has been rebound.
            quoteText.tag = m.localId
            quoteText.appTextColor { AppColors.muted }
            if (withdrawn) {
                quoteText.text = if (removedByAdmin)
                    String.format(adapter.strReplyRecalledAdminFmt, preview?.optString("sender_name").orEmpty())
                else adapter.strReplyRecalled
            } else {
                quoteText.text = "${preview?.optString("sender_name").orEmpty()}：${preview?.optString("snippet").orEmpty()}"
                // When the original is not in the list, the host is asked in a coroutine. If the
                // host has it and the holder still shows this message, the snippet is replaced
                // with a jump hint.
                if (!adapter.isLoaded(replyTo)) {
                    adapter.uiLaunch {
                        val loaded = host.hasMessage(replyTo)
                        if (loaded && quoteText.tag == m.localId) quoteText.text = "↩ 点击跳转到原消息"
                    }
                }
            }
            // The click is set even when the preview failed to parse, since only replyTo is needed
            // to jump.
            quote.setOnClickListener { host.onReplyClick(m) }
        }

        private fun bindReadState(m: MessageEntity, host: Host, adapter: MessageAdapter) {
            val readState = readState ?: return
            val peerReadId = m.serverId
            // Read state shows only for the user's own sent messages, status 1, with a serverId,
            // not recalled and not from a bot.
            if (m.messageType == "bot" || m.senderId != host.myUid() || m.status != 1 || peerReadId == null || m.recalled) {
                readState.visibility = View.GONE
                return
            }
            // Groups show a count that opens the reader list, and only when it is above 0.
            if (host.isGroup()) {
                if (m.readCount > 0) {
                    readState.visibility = View.VISIBLE
                    readState.text = String.format(adapter.strNReadFmt, m.readCount)
                    readState.setOnClickListener { host.onReadCountClick(m) }
                } else {
                    readState.visibility = View.GONE
                }
            } else {
                val peerRead = host.peerLastRead()
                // Single chat compares serverIds. Example: peer read up to 120 marks message 118
                // as read and leaves 125 unmarked; a null watermark marks nothing.
                if (peerRead != null && peerRead >= peerReadId) {
                    readState.visibility = View.VISIBLE
                    readState.text = adapter.strReadState
                } else {
                    readState.visibility = View.GONE
                }
            }
        }

        /**
         * Delayed task that shows the spinner; non-null only while a delayed spinner is waiting.
         */
        private var progressTask: Runnable? = null
        /**
         * Uptime at which the spinner may appear; resumeSendingProgress posts against it.
         */
        private var progressAt = 0L
        private var reserveDeliverySpace = false

        /**
         * Any visible status shows the delivery row. Otherwise the reserved media case keeps its
         * space as INVISIBLE, and everything else collapses.
         */
        private fun refreshDeliveryState() {
            deliveryState?.visibility = when {
                sending?.visibility == View.VISIBLE -> View.VISIBLE
                failed?.visibility == View.VISIBLE -> View.VISIBLE
                readState?.visibility == View.VISIBLE -> View.VISIBLE
                reserveDeliverySpace -> View.INVISIBLE
                else -> View.GONE
            }
        }

        fun resumeSendingProgress() {
            progressTask?.let {
                itemView.removeCallbacks(it)
                // The task is removed before it is posted again, so a resume never leaves two
                // copies queued. The delay is the time left, at least 0.
                itemView.postDelayed(it, maxOf(0L, progressAt - SystemClock.uptimeMillis()))
            }
        }

        /**
         * Keeps progressTask so a later resume can post it again.
         */
        fun pauseSendingProgress() {
            progressTask?.let(itemView::removeCallbacks)
        }

        /**
         * Used on rebind and recycle so the previous message's task cannot reveal a spinner on the
         * new content.
         */
        fun cancelSendingProgress() {
            pauseSendingProgress()
            progressTask = null
        }
    }

    /**
     * The three indicators are mutually exclusive, and HIDDEN hides all of them.
     */
    class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        private val loading = v.findViewById<View>(R.id.chat_header_loading)
        private val noMore = v.findViewById<View>(R.id.chat_header_no_more)
        private val error = v.findViewById<View>(R.id.chat_header_error)
        fun bind(state: HeaderState, host: Host) {
            loading.visibility = if (state == HeaderState.LOADING) View.VISIBLE else View.GONE
            noMore.visibility = if (state == HeaderState.NO_MORE) View.VISIBLE else View.GONE
            error.visibility = if (state == HeaderState.ERROR) View.VISIBLE else View.GONE
            // The listener is set in every state, but the error view is clickable only while it is
            // visible.
            error.setOnClickListener { host.onHeaderRetry() }
        }
    }

    /**
     * Image bubble whose size follows the image's aspect ratio, first from metadata and then from
     * the decoded drawable.
     */
    class ImageVH(v: View) : BaseVH(v) {
        val image: ImageView = v.findViewById(R.id.chat_image)
        private var boundImage: MessageEntity? = null
        private var loadJob: Job? = null
        /**
         * Bumped by every cancelLoad; a running load compares it with the value it captured and
         * drops its result on a mismatch.
         */
        private var bindRevision = 0L
        // 尺寸未知时按 4:3 占位，真实图加载后按图片尺寸重算
        private var displayWidth = 4
        private var displayHeight = 3

        /**
         * mediaBubbleSize turns the stored ratio and the item width into pixels. Layout params are
         * replaced only when they differ, since assigning them asks for a new layout.
         */
        fun applyImageSize() {
            val size = itemView.mediaBubbleSize(displayWidth, displayHeight)
            image.maxWidth = size.first
            image.maxHeight = size.second
            if (image.layoutParams.width == size.first && image.layoutParams.height == size.second) return
            image.layoutParams = image.layoutParams.apply {
                width = size.first
                height = size.second
            }
        }

        init {
            image.clipMediaCorners()
        }

        fun bind(m: MessageEntity, host: Host, showName: Boolean, adapter: MessageAdapter) {
            bindBase(m, host, showName, adapter)
            // Reuse keeps the current drawable when this bind is for the same message and
            // attachment. It also counts as reuse when the only change is that a local send gained
            // a serverId, so the image does not flash while an upload completes.
            val reuse = boundImage?.let {
                it.localId == m.localId && it.clientMsgId == m.clientMsgId &&
                    it.senderId == m.senderId && it.conversationId == m.conversationId &&
                    (it.attachmentUrl == m.attachmentUrl || it.serverId == null && m.serverId != null) &&
                    (it.serverId != null || m.serverId != null || it.localMediaPath == m.localMediaPath)
            } == true
            // Only a real change of message cancels the load and clears the drawable.
            if (!reuse) cancelLoad()
            // A copy, so the next bind's reuse check compares against the values seen now.
            boundImage = m.copy()
            image.tag = m.localId
            if (!reuse) {
                // Metadata size counts only for a new message; on reuse the size already taken
                // from the decoded image is kept. Values below 1 become 1.
                val meta = runCatching { JSONObject(m.attachmentMeta ?: "") }.getOrNull()
                displayWidth = meta?.optInt("width", 4)?.coerceAtLeast(1) ?: 4
                displayHeight = meta?.optInt("height", 3)?.coerceAtLeast(1) ?: 3
            }
            applyImageSize()

            // A load starts for a new message, or on reuse when nothing is shown and no load is
            // running.
            if (!reuse || image.drawable == null && loadJob?.isActive != true) {
                // Captured before the launch so the coroutine can tell whether cancelLoad has run
                // since.
                val revision = bindRevision
                image.appBackgroundColor { AppColors.field }
                loadJob = adapter.uiLaunch {
                    val appContext = itemView.context
                    val dp = ChatUi.dp(240)
                    // 本地取不到时，若当前绑定的版本已带上 serverId，按它再取一次
                    val drawable = MediaCache.ensure(appContext, m)?.let { ChatImageDrawable.load(it, dp) }
                        ?: boundImage?.takeIf {
                            // The retry uses the newer snapshot only when it is the same message,
                            // it gained a serverId, and the first lookup used a version without
                            // one.
                            revision == bindRevision && it.localId == m.localId &&
                                it.serverId != null && m.serverId == null
                        }?.let { MediaCache.ensure(appContext, it) }
                            ?.let { ChatImageDrawable.load(it, dp) }
                    // A rebind or recycle happened while loading; the unused drawable is stopped
                    // before its result is dropped.
                    if (revision != bindRevision || image.tag != m.localId) {
                        ChatImageDrawable.stop(drawable)
                        return@uiLaunch
                    }
                    drawable?.also {
                        image.appBackgroundColor { Color.TRANSPARENT }
                        // Real pixel size replaces the metadata guess, so the bubble ends at the
                        // image's own ratio.
                        displayWidth = it.intrinsicWidth.coerceAtLeast(1)
                        displayHeight = it.intrinsicHeight.coerceAtLeast(1)
                        applyImageSize()
                        image.setImageDrawable(it)
                        // Not attached means onViewAttachedToWindow will start the animation
                        // later.
                        if (image.isAttachedToWindow) ChatImageDrawable.start(it)
                    } ?: image.appBackgroundColor { AppColors.field }
                }
            }
            // While media is being prepared the image takes no taps or long presses at all.
            if (NativeMediaPreparationData.active(m)) {
                image.setOnClickListener(null)
                image.setOnLongClickListener(null)
                image.isClickable = false
                image.isLongClickable = false
            } else if (adapter.multiSelect) {
                image.setOnClickListener { host.onMultiToggle(m) }
                image.setOnLongClickListener(null)
            } else {
                image.setOnClickListener { host.onImageClick(m) }
                image.setOnLongClickListener { host.onMessageLongClick(it, m); true }
            }
        }

        /**
         * The revision is bumped first, so a coroutine that resumes before its cancellation takes
         * effect still sees that it is stale.
         */
        fun cancelLoad() {
            bindRevision += 1
            loadJob?.cancel()
            loadJob = null
            image.tag = null
            boundImage = null
            // 先停掉动图再解绑
            ChatImageDrawable.stop(image.drawable)
            // The drawable is stopped above before it is detached here.
            image.setImageDrawable(null)
        }

        /**
         * Starts only the drawable currently set; before a load completes there is none.
         */
        fun startAnimation() {
            ChatImageDrawable.start(image.drawable)
        }

        fun stopAnimation() {
            ChatImageDrawable.stop(image.drawable)
        }
    }

    /**
     * Video bubble with a cover bitmap and duration; a size of 0 means unknown, and applyVideoSize
     * does nothing until one is set.
     */
    class VideoVH(v: View) : BaseVH(v) {
        private val frame = v.findViewById<View>(R.id.chat_video_frame)
        private val cover = v.findViewById<ImageView>(R.id.chat_video_cover)
        private val duration = v.findViewById<TextView>(R.id.chat_video_duration)
        private var loadJob: Job? = null
        private var bindRevision = 0L
        private var boundVideo: MessageEntity? = null
        /**
         * Zero until bind sets a size; cancelLoad sets it back to zero.
         */
        private var displayWidth = 0
        private var displayHeight = 0

        init {
            frame.clipMediaCorners()
            // 宽度变化时重算视频气泡尺寸
            itemView.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
                if (right - left != oldRight - oldLeft) applyVideoSize()
            }
        }

        fun applyVideoSize() {
            // Skipped after cancelLoad and before the first bind.
            if (displayWidth <= 0 || displayHeight <= 0) return
            val frameSize = itemView.mediaBubbleSize(displayWidth, displayHeight)
            // Layout params are replaced only when the size differs.
            if (frame.layoutParams.width == frameSize.first && frame.layoutParams.height == frameSize.second) return
            frame.layoutParams = frame.layoutParams.apply {
                width = frameSize.first
                height = frameSize.second
            }
        }

        fun bind(m: MessageEntity, host: Host, showName: Boolean, adapter: MessageAdapter) {
            bindBase(m, host, showName, adapter)
            // Same reuse rule as ImageVH, so a video whose upload just completed keeps its cover.
            val reuse = boundVideo?.let {
                it.localId == m.localId && it.clientMsgId == m.clientMsgId &&
                    it.senderId == m.senderId && it.conversationId == m.conversationId &&
                    (it.attachmentUrl == m.attachmentUrl || it.serverId == null && m.serverId != null) &&
                    (it.serverId != null || m.serverId != null || it.localMediaPath == m.localMediaPath)
            } == true
            if (!reuse) cancelLoad()
            boundVideo = m.copy()
            cover.tag = m.localId
            // The placeholder background behind the cover is set on every bind.
            cover.appBackgroundColor { -0xe2ded7 }
            val meta = runCatching { JSONObject(m.attachmentMeta ?: "") }.getOrNull()
            val seconds = meta?.optInt("duration_seconds", 0) ?: 0
            // Duration is refreshed on every bind, reuse included, and comes from metadata only.
            duration.text = ChatMediaSize.videoDuration(seconds)
            if (!reuse) {
                displayWidth = meta?.optInt("width", 0) ?: 0
                displayHeight = meta?.optInt("height", 0) ?: 0
                // Missing or non-positive metadata gives a 1 by 1 frame until a cover arrives.
                if (displayWidth <= 0 || displayHeight <= 0) {
                    displayWidth = 1
                    displayHeight = 1
                }
            }
            applyVideoSize()
            // A load starts under the same condition as for images: a new message, or nothing
            // shown and no load running.
            if (!reuse || cover.drawable == null && loadJob?.isActive != true) {
                val revision = bindRevision
                loadJob = adapter.uiLaunch {
                    val appContext = itemView.context
                    // 封面文件在主线程协程里取，解码放到 IO；取不到时若绑定版本已带 serverId 再取一次
                    val bitmap = MediaCache.ensureVideoCover(appContext, m).let { file ->
                        withContext(Dispatchers.IO) { file?.let { BitmapFactory.decodeFile(it.path) } }
                    } ?: boundVideo?.takeIf {
                        // Same retry condition as ImageVH: same message, and only the bound
                        // snapshot has a serverId.
                        revision == bindRevision && it.localId == m.localId &&
                            it.serverId != null && m.serverId == null
                    }?.let { entity ->
                        val file = MediaCache.ensureVideoCover(appContext, entity)
                        withContext(Dispatchers.IO) { file?.let { BitmapFactory.decodeFile(it.path) } }
                    }
                    // A stale result is dropped before it can touch the size or the image.
                    if (revision != bindRevision || cover.tag != m.localId) return@uiLaunch
                    bitmap?.let {
                        // The cover's pixel size replaces the metadata ratio.
                        displayWidth = it.width
                        displayHeight = it.height
                        applyVideoSize()
                        cover.setImageBitmap(it)
                    }
                }
            }
            // Click wiring follows the same three states as images.
            if (NativeMediaPreparationData.active(m)) {
                cover.setOnClickListener(null)
                cover.setOnLongClickListener(null)
                cover.isClickable = false
                cover.isLongClickable = false
            } else if (adapter.multiSelect) {
                cover.setOnClickListener { host.onMultiToggle(m) }
                cover.setOnLongClickListener(null)
            } else {
                cover.setOnClickListener { host.onVideoClick(m) }
                cover.setOnLongClickListener { host.onMessageLongClick(it, m); true }
            }
        }

        /**
         * The revision is bumped first so an in-flight cover load drops its result, and the size
         * returns to 0.
         */
        fun cancelLoad() {
            bindRevision += 1
            loadJob?.cancel()
            loadJob = null
            boundVideo = null
            cover.tag = null
            cover.setImageDrawable(null)
            displayWidth = 0
            displayHeight = 0
        }
    }

    /**
     * mine changes only the icon tint on voice bubbles.
     */
    class AudioVH(v: View, private val mine: Boolean) : BaseVH(v) {
        val card = v.findViewById<LinearLayout>(R.id.chat_audio_card)
        val box = v.findViewById<LinearLayout>(R.id.chat_audio_box)
        val icon = v.findViewById<ImageView>(R.id.chat_audio_icon)
        val duration = v.findViewById<TextView>(R.id.chat_audio_duration)
        val transcript = v.findViewById<TextView>(R.id.chat_audio_transcript)
        private val divider = v.findViewById<View>(R.id.chat_audio_divider)
        private val loading = v.findViewById<View>(R.id.chat_audio_loading)
        /**
         * Built in code and added to box once in init, so a reused holder never gets a second
         * button.
         */
        private val speedBtn = TextView(v.context).apply {
            textSize = 11f
            setPadding(ChatUi.dp(4), ChatUi.dp(2), ChatUi.dp(4), ChatUi.dp(2))
            isClickable = true
        }

        init {
            box.addView(
                speedBtn,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { leftMargin = ChatUi.dp(6) }
            )
        }

        fun bind(m: MessageEntity, host: Host, showName: Boolean, adapter: MessageAdapter) {
            bindBase(m, host, showName, adapter)
            // Missing metadata, invalid JSON or no transcription all give an empty string, which
            // hides the transcript.
            val transcriptionText = try {
                JSONObject(m.attachmentMeta ?: "").optJSONObject("transcription")?.optString("text")
            } catch (_: Exception) {
                null
            } ?: ""
            // Multi-select ignores transcription progress so the bubble stays tappable for
            // selection.
            val transcribing = !adapter.multiSelect && m.localId in adapter.transcribingIds
            box.visibility = if (transcribing) View.GONE else View.VISIBLE
            loading.visibility = if (transcribing) View.VISIBLE else View.GONE
            // 有转写文本时在气泡主体下方显示分隔线和转写
            divider.visibility = if (!transcribing && transcriptionText.isNotBlank()) View.VISIBLE else View.GONE
            // The transcript follows the divider, so both show or hide together.
            transcript.visibility = divider.visibility
            transcript.text = transcriptionText
            val secs = adapter.audioDurationOf(m)
            duration.text = "$secs\""
            // 按时长拉开气泡最小宽度，60 秒封顶
            box.minimumWidth = ChatUi.dp((60.coerceAtMost(secs) * 2) + 96)
            // The null check keeps a playing id of null from matching anything.
            val playing = adapter.playingLocalId != null && adapter.playingLocalId == m.localId

            icon.setImageResource(R.drawable.ic_chat_voice)
            // The tint value is fixed in code.
            if (playing) icon.appImageTint { -0xd1941a }  // 播放中保持鲜明反馈
            else if (mine) icon.appImageTint { Color.WHITE }
            else icon.appImageTint { AppColors.text }
            // Dimmed while playing; multi-select puts it back to full below.
            box.alpha = if (playing) 0.75f else 1.0f
            // 整数倍速显示为 "1.0x"，小数显示为 "1.5x"
            speedBtn.text =
                if (adapter.currentSpeed == adapter.currentSpeed.toInt().toFloat()) "${adapter.currentSpeed.toInt()}.0x"  // 1.0→"1.0x" 2.0→"2.0x"
                else "${adapter.currentSpeed}x"  // 0.75→"0.75x" 1.5→"1.5x"
            speedBtn.appTextColor { if (playing) AppColors.blue else AppColors.muted }  // 播放中高亮
            // In multi-select the box only toggles selection, long presses are removed from box
            // and card, and the speed button is hidden.
            if (adapter.multiSelect) {
                box.alpha = 1f
                box.setOnClickListener { host.onMultiToggle(m) }
                box.setOnLongClickListener(null)
                card.setOnLongClickListener(null)
                speedBtn.visibility = View.GONE
            } else {
                speedBtn.visibility = View.VISIBLE
                speedBtn.setOnClickListener { host.onSpeedClick() }
                box.setOnClickListener { host.onAudioClick(m) }
                // 转写中不弹长按菜单，但仍消费事件
                val audioLongClick = View.OnLongClickListener {
                    // Consuming the event while transcribing stops the card's own long press from
                    // running too.
                    if (!transcribing) host.onMessageLongClick(it, m)
                    true
                }
                card.setOnLongClickListener(audioLongClick)
                box.setOnLongClickListener(audioLongClick)
            }
        }
    }

    /**
     * File bubble showing the name and a readable size from metadata.
     */
    class FileVH(v: View) : BaseVH(v) {
        private val box = v.findViewById<View>(R.id.chat_file_box)
        private val icon = v.findViewById<ImageView>(R.id.chat_file_icon)
        private val fileName = v.findViewById<TextView>(R.id.chat_file_name)
        private val fileSize = v.findViewById<TextView>(R.id.chat_file_size)

        fun bind(m: MessageEntity, host: Host, showName: Boolean, adapter: MessageAdapter) {
            bindBase(m, host, showName, adapter)
            val meta = runCatching { JSONObject(m.attachmentMeta ?: "") }.getOrNull()
            // A blank or literal null name falls back to the content without its file prefix, then
            // to a generic label.
            fileName.text = meta?.optString("originalName")?.takeUnless { it.isBlank() || it == "null" }
                ?: m.content.removePrefix("[文件] ").ifBlank { "文件" }
            val size = meta?.optLong("size", 0L) ?: 0L
            // Example: 512 shows 512B, 1536 shows 1.5KB and 3_145_728 shows 3.0MB; 0 or below
            // shows nothing.
            fileSize.text = when {
                size <= 0L -> ""
                size < 1024L -> "${size}B"
                size < 1024L * 1024L -> String.format("%.1fKB", size / 1024.0)
                else -> String.format("%.1fMB", size / 1024.0 / 1024.0)
            }
            icon.setImageResource(R.drawable.ic_chat_file)
            // White on the user's own bubble, a fixed color otherwise.
            icon.appImageTint { if (m.senderId == host.myUid()) Color.WHITE else 0xff2e6be6.toInt() }
            if (adapter.multiSelect) {
                box.setOnClickListener { host.onMultiToggle(m) }
                box.setOnLongClickListener(null)
            } else {
                box.setOnClickListener { host.onFileClick(m) }
                box.setOnLongClickListener { host.onMessageLongClick(it, m); true }
            }
        }
    }

    /**
     * Forwarded-chat card with up to three preview lines from metadata.
     */
    class MergedVH(v: View) : BaseVH(v) {
        private val box = v.findViewById<View>(R.id.chat_merged_box)
        private val icon = v.findViewById<ImageView>(R.id.chat_merged_icon)
        private val lines = listOf(
            v.findViewById<TextView>(R.id.chat_merged_line1),
            v.findViewById<TextView>(R.id.chat_merged_line2),
            v.findViewById<TextView>(R.id.chat_merged_line3)
        )
        private val count = v.findViewById<TextView>(R.id.chat_merged_count)

        fun bind(m: MessageEntity, host: Host, showName: Boolean, adapter: MessageAdapter) {
            bindBase(m, host, showName, adapter)
            icon.setImageResource(R.drawable.ic_chat_file)
            icon.appImageTint { if (m.senderId == host.myUid()) Color.WHITE else 0xff2e6be6.toInt() }
            val meta = runCatching { JSONObject(m.attachmentMeta ?: "") }.getOrNull()
            val items = meta?.optJSONArray("items")
            // Each line takes the item at its own index, and lines past the end of items are
            // hidden.
            lines.forEachIndexed { index, line ->
                val item = items?.optJSONObject(index)
                if (item == null) {
                    line.visibility = View.GONE
                } else {
                    line.visibility = View.VISIBLE
                    // A blank or literal null sender shows as a question mark.
                    val sender = item.optString("sender_name")
                        .takeUnless { it.isBlank() || it == "null" } ?: "?"
                    line.text = "$sender: ${item.optString("snippet")}"
                }
            }
            // The count comes from metadata, not from the number of items, since only three are
            // previewed.
            count.text = itemView.context.getString(
                R.string.chat_merged_count_fmt,
                meta?.optInt("count", 0) ?: 0
            )
            if (adapter.multiSelect) {
                box.setOnClickListener { host.onMultiToggle(m) }
                box.setOnLongClickListener(null)
            } else {
                box.setOnClickListener { host.onMergedClick(m) }
                box.setOnLongClickListener { host.onMessageLongClick(it, m); true }
            }
        }
    }

    /**
     * Root view is the text itself; its binding is in onBindViewHolder.
     */
    class SystemVH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    /**
     * Group relay card showing title, up to three entries, joined count and an open or closed
     * label.
     */
    class SolitaireVH(v: View) : BaseVH(v) {
        private val box = v.findViewById<View>(R.id.chat_solitaire_box)
        private val icon = v.findViewById<ImageView>(R.id.chat_solitaire_icon)
        private val title = v.findViewById<TextView>(R.id.chat_solitaire_title)
        private val lines = listOf(
            v.findViewById<TextView>(R.id.chat_solitaire_line1),
            v.findViewById<TextView>(R.id.chat_solitaire_line2),
            v.findViewById<TextView>(R.id.chat_solitaire_line3)
        )
        private val count = v.findViewById<TextView>(R.id.chat_solitaire_count)
        private val view = v.findViewById<TextView>(R.id.chat_solitaire_view)

        fun bind(m: MessageEntity, host: Host, showName: Boolean, adapter: MessageAdapter) {
            bindBase(m, host, showName, adapter)
            icon.setImageResource(R.drawable.ic_chat_solitaire)
            icon.appImageTint { if (m.senderId == host.myUid()) Color.WHITE else 0xff2e6be6.toInt() }
            val meta = runCatching { JSONObject(m.attachmentMeta ?: "") }.getOrNull()
            val solitaire = meta?.optJSONObject("solitaire")
            val remoteTitle = solitaire?.optString("title")?.takeUnless { it.isBlank() || it == "null" }
            // The metadata title wins; otherwise the message content is used.
            title.text = "# ${remoteTitle ?: m.content}"
            val items = solitaire?.optJSONArray("items")
            lines.forEachIndexed { index, line ->
                val item = items?.optJSONObject(index)
                if (item == null) {
                    line.visibility = View.GONE
                } else {
                    line.visibility = View.VISIBLE
                    val name = item.optString("display_name")
                        .takeUnless { it.isBlank() || it == "null" } ?: "?"
                    line.text = "$name：${item.optString("content")}"
                }
            }
            count.text = itemView.context.getString(
                R.string.chat_solitaire_joined_fmt,
                solitaire?.optInt("joined_count", 0) ?: 0
            )
            // Only the exact status closed switches the label; any other or missing status shows
            // the view label.
            view.text = if ("closed" == solitaire?.optString("status")) {
                itemView.context.getString(R.string.chat_solitaire_closed)
            } else {
                itemView.context.getString(R.string.chat_solitaire_view)
            }
            if (adapter.multiSelect) {
                box.setOnClickListener { host.onMultiToggle(m) }
                box.setOnLongClickListener(null)
            } else {
                box.setOnClickListener { host.onSolitaireClick(m) }
                box.setOnLongClickListener { anchor ->
                    host.onMessageLongClick(anchor, m)
                    true
                }
            }
        }
    }

    /**
     * Check-in card whose fields all come from NativeGroupCheckinData.parseMessageCard.
     */
    class CheckinVH(v: View) : BaseVH(v) {
        private val box = v.findViewById<View>(R.id.chat_checkin_box)
        private val icon = v.findViewById<ImageView>(R.id.chat_checkin_icon)
        private val title = v.findViewById<TextView>(R.id.chat_checkin_title)
        private val count = v.findViewById<TextView>(R.id.chat_checkin_count)
        private val view = v.findViewById<TextView>(R.id.chat_checkin_view)

        fun bind(m: MessageEntity, host: Host, showName: Boolean, adapter: MessageAdapter) {
            bindBase(m, host, showName, adapter)
            icon.setImageResource(R.drawable.ic_chat_checkin)
            icon.appImageTint { if (m.senderId == host.myUid()) Color.WHITE else 0xff2e6be6.toInt() }
            val card = NativeGroupCheckinData.parseMessageCard(m.attachmentMeta, m.content)
            title.text = card.title
            count.text = itemView.context.getString(
                if (card.status == "closed") {
                    R.string.chat_checkin_count_closed_fmt
                } else {
                    R.string.chat_checkin_count_open_fmt
                },
                card.checkedInCount
            )
            // Closed takes priority over signed, so a closed card never shows the signed label.
            view.text = when {
                card.status == "closed" ->
                    itemView.context.getString(R.string.chat_checkin_view_closed)
                card.signed -> itemView.context.getString(R.string.chat_checkin_signed)
                else -> itemView.context.getString(R.string.chat_checkin_view_open)
            }
            if (adapter.multiSelect) {
                box.setOnClickListener { host.onMultiToggle(m) }
                box.setOnLongClickListener(null)
            } else {
                box.setOnClickListener { host.onCheckinClick(m) }
                box.setOnLongClickListener { anchor ->
                    host.onMessageLongClick(anchor, m)
                    true
                }
            }
        }
    }

    /**
     * Text bubble that also hosts an optional platform-share card and colors mentions.
     */
    class TextVH(v: View) : BaseVH(v) {
        val content = v.findViewById<TextView>(R.id.chat_content)
        /**
         * Created on first use and kept for the holder's lifetime; clearPlatformShare only hides
         * it.
         */
        private var platformShareView: NativePlatformShare.CardView? = null
        private var previewJob: Job? = null

        fun bind(m: MessageEntity, host: Host, showName: Boolean, adapter: MessageAdapter) {
            bindBase(m, host, showName, adapter)
            // Runs before the message type is checked so a reused holder never shows the old card
            // with new text.
            clearPlatformShare()
            val platformShare = if (m.messageType == "text") NativePlatformShare.parse(m.attachmentMeta) else null
            if (platformShare != null) {
                // The card is inserted right after the text view in its LinearLayout parent, so
                // the layout's parent must be a LinearLayout.
                val view = platformShareView ?: NativePlatformShare.CardView(content.context).also { created ->
                    val parent = content.parent as LinearLayout
                    parent.addView(
                        created,
                        parent.indexOfChild(content) + 1,
                        LinearLayout.LayoutParams(ChatUi.dp(240), ViewGroup.LayoutParams.WRAP_CONTENT)
                    )
                    platformShareView = created
                }
                view.bind(platformShare.category)
                view.visibility = View.VISIBLE
                content.visibility = View.GONE
                view.setOnClickListener {
                    // Multi-select routes the tap to selection instead of opening the share.
                    if (adapter.multiSelect) host.onMultiToggle(m) else host.onPlatformShareClick(platformShare)
                }
                view.setOnLongClickListener {
                    if (!adapter.multiSelect) host.onMessageLongClick(it, m)
                    // The long press is consumed only outside multi-select.
                    !adapter.multiSelect
                }
                // Kept so clearPlatformShare can cancel it on the next bind or recycle.
                previewJob = host.bindPlatformShare(view, platformShare)
                return
            }
            // Always sets the text, so the bot label below builds on the fresh content, not on the
            // previous bind.
            applyMentionSpans(content, m)
            // The label is prepended unless the body already starts with the bracketed bot tag.
            if (m.messageType == "bot" && !content.text.startsWith("[群机器人]")) {
                content.text = "[群机器人 · 自动回复]\n${content.text}"
            }
            // Tapping plain text does nothing outside multi-select; the listener is cleared so a
            // reused holder loses its selection tap.
            if (adapter.multiSelect) {
                content.setOnClickListener { host.onMultiToggle(m) }
                content.setOnLongClickListener(null)
            } else {
                content.setOnClickListener(null)
                content.setOnLongClickListener { host.onMessageLongClick(it, m); true }
            }
        }

        /**
         * 给正文里的 @提及 上色并加粗；@全体成员/@所有人 用醒目色。
         * 提及后须是空白或正文结尾，已上色的区间不重复处理。
         */
        private fun applyMentionSpans(tv: TextView, m: MessageEntity) {
            // Each entry pairs the text to find, including the at sign, with whether it uses the
            // all-members color.
            val names = mutableListOf<Pair<String, Boolean>>()
            // Malformed mention JSON is ignored, and any names already collected are still used.
            try {
                m.mentionsJson?.let { raw ->
                    val array = JSONArray(raw)
                    repeat(array.length()) { index ->
                        val item = array.optJSONObject(index) ?: return@repeat
                        // An all-members entry adds both spellings and skips its name field.
                        if (item.optBoolean("all", false)) {
                            names += "@全体成员" to true
                            names += "@所有人" to true
                            return@repeat
                        }
                        // Blank or literal null names are skipped.
                        item.optString("name")
                            .takeUnless { it.isBlank() || it == "null" }
                            ?.let { names += "@$it" to false }
                    }
                }
            } catch (_: Exception) {
            }
            // No names, or no at sign in the content, sets the plain text and skips building
            // spans.
            if (names.isEmpty() || '@' !in m.content) {
                tv.text = m.content
                return
            }
            // 长名优先匹配，避免互为前缀的昵称被短名抢先
            names.sortByDescending { it.first.length }
            // Spans go on a copy of the content; m.content stays the text that is searched.
            val spannable = SpannableStringBuilder(m.content)
            val painted = mutableListOf<IntRange>()
            names.forEach { (name, hot) ->
                var search = 0
                while (true) {
                    // Searching restarts just past a rejected hit, so a later occurrence of the
                    // same name can still match.
                    val start = m.content.indexOf(name, search)
                    if (start < 0) break
                    val end = start + name.length
                    // Example: with the name at-Ann, at-Annie is rejected because the next
                    // character is not whitespace.
                    val followedByEdge = end >= m.content.length || m.content[end].isWhitespace()
                    // A hit that intersects a range already painted by a longer name is skipped.
                    val overlaps = painted.any { start < it.last && it.first < end }
                    if (!followedByEdge || overlaps) {
                        search = start + 1
                        continue
                    }
                    val span = ForegroundColorSpan(
                        if (hot) 0xffe54345.toInt() else 0xff2e6be6.toInt()
                    )
                    spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    painted += start until end
                    // Each name is painted at most once, at its first qualifying occurrence.
                    break
                }
            }
            tv.text = spannable
        }

        /**
         * Hides the card rather than removing it, so the next share message can reuse the same
         * view.
         */
        fun clearPlatformShare() {
            previewJob?.cancel()
            previewJob = null
            platformShareView?.visibility = View.GONE
            content.visibility = View.VISIBLE
        }
    }

    /**
     * Root view is the text itself; the divider text and dialog are set in onBindViewHolder.
     */
    class TimeVH(val tv: TextView) : RecyclerView.ViewHolder(tv)
}

/*
 * Sizes and rounds media bubbles: mediaBubbleSize chooses the bounds and leaves the sizing to
 * ChatMediaSize.bubble, while clipMediaCorners clips the view to rounded corners.
 */
// Bubble size for media of the given dimensions, bounded by the parent's size when it is laid out,
// otherwise by the screen's.
private fun View.mediaBubbleSize(width: Int, height: Int): Pair<Int, Int> {
    val metrics = resources.displayMetrics
    val parent = parent as? View
    // A parent that is not yet laid out reports a width of 0, so the screen width is used instead;
    // height is handled the same way.
    val maxW = parent?.width?.takeIf { it > 0 } ?: metrics.widthPixels
    val maxH = parent?.height?.takeIf { it > 0 } ?: metrics.heightPixels
    return ChatMediaSize.bubble(width, height, maxW, maxH, metrics.density)
}

private fun View.clipMediaCorners() {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, ChatUi.dp(6).toFloat())
        }
    }
    clipToOutline = true
}
