/*
 * The chat store of one identity: it applies server messages and conversations to the Room
 * database, sends text, image and video messages through an outbox (a local row first, then the
 * server, then the row is reconciled by its client message id), and turns socket frames into
 * database writes and Events. Socket frames are handled one at a time, in arrival order. A 401 from
 * the API or the socket signs the app out once, for the token that was rejected.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.media.ImageCompressor
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApi
import com.elvozo.app.chat.net.ChatApiException
import com.elvozo.app.chat.net.ChatSocketManager
import com.elvozo.app.chat.service.ChatIncomingMessageAlert
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Socket callbacks arrive through the Listener methods and feed one frame channel. With the
 * default identityIdOf returning 0, myId falls back to AuthStore.userId().
 */
class ChatRepository(
    val db: ChatDatabase,
    val api: ChatApi,
    private val identityIdOf: () -> Long = { 0L },
    private val displayNameOf: () -> String? = { AuthStore.userName() },
) : ChatSocketManager.Listener {
    // Events go out with tryEmit into 64 extra buffer slots: with no collector they are discarded,
    // and with a collector that lags until the buffer is full, the new event is dropped.
    sealed class Event {
        object AuthExpired : Event()
        data class MessagesChanged(val conversationId: Long) : Event()
        data class ConversationMetaChanged(val conversationId: Long) : Event()
        data class FriendChanged(val change: String, val friendshipId: Long, val peerId: Long, val peerName: String) : Event()
        data class StoreTaskAlert(val storeId: Long) : Event()
        data class StoreHandoffRequest(val identity: AuthStore.Snapshot, val signal: NativeHandoffAlertData.Signal) : Event()
        data class StoreReceptionChanged(val conversationId: Long) : Event()
    }

    val convDao: ConversationDao = db.conversationDao()
    val msgDao: MessageDao = db.messageDao()

    /** The conversation the chat screen shows; its unread count stays 0 while it is open. */
    @Volatile var openConversationId: Long = 0L

    // SupervisorJob keeps one failed launch, such as an outbox send or a tail fetch, from
    // cancelling the frame loop or the other jobs.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val eventFlow = MutableSharedFlow<Event>(extraBufferCapacity = 64)
    val events: SharedFlow<Event> = eventFlow.asSharedFlow()
    private val connected = MutableStateFlow(false)
    // StateFlow skips a value equal to the current one, so repeated reports of the same connection
    // state reach collectors once.
    val connectionState: StateFlow<Boolean> = connected.asStateFlow()

    // Both stay null until bindTransport; a 'ready' frame that arrives earlier kicks nothing.
    @Volatile private var socket: ChatSocketManager? = null
    @Volatile private var sync: SyncCoordinator? = null
    // Unlimited, so trySend in onSocketFrame never fails for lack of room and never blocks the
    // socket's thread; it only refuses once the channel is closed.
    private val frames = Channel<JSONObject>(Channel.UNLIMITED)
    // Ids of conversations with a tail fetch running; add returning false means one is already in
    // flight.
    private val tailFetches = ConcurrentHashMap.newKeySet<Long>()
    /** Emoji-outbox owners of queued image rows, by local id, for the cleanup after delivery. */
    private val imageOwners = ConcurrentHashMap<Long, NativeEmojiDeliveryData.Owner>()

    private val identityId: Long get() = identityIdOf()
    /** The sender id of this identity's own messages. */
    private val myId: Long get() = identityId.takeIf { it > 0L } ?: AuthStore.userId()

    init {
        // The only consumer of frames, so frames are handled strictly one after another. A failing
        // frame is logged and the loop moves on; cancellation is rethrown so the scope can still
        // stop the loop.
        scope.launch {
            for (frame in frames) {
                try {
                    handleFrame(frame)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ChatLog.w("ws:frame ${frame.optString("type")} failed ${e.message}")
                }
            }
        }
    }

    fun bindTransport(socket: ChatSocketManager, sync: SyncCoordinator) {
        this.socket = socket
        this.sync = sync
    }

    fun resetAuth() = api.resetAuth()

    /** Signs out when [token] is still the current one; true when this call did it. */
    fun notifyAuthExpired(token: String?): Boolean {
        // When the stored token no longer matches, nothing is reset and no event goes out, so a
        // late 401 for an old token does not sign out a newer login; only the call that clears the
        // token resets alerts, notifies ChatGraph and emits AuthExpired.
        if (!AuthStore.clearIfCurrent(ChatGraph.appCtx, token)) return false
        ChatIncomingMessageAlert.reset()
        ChatGraph.onTokenCleared()
        eventFlow.tryEmit(Event.AuthExpired)
        return true
    }

    // ---- ChatSocketManager.Listener ----

    override fun onSocketFrame(json: JSONObject) {
        // Only queues the frame; parsing and database work happen later on the IO scope, in
        // arrival order.
        frames.trySend(json)
    }

    override fun onSocketAuthFailed(rejectedToken: String) {
        notifyAuthExpired(rejectedToken)
    }

    override fun onSocketStateChanged(connected: Boolean) {
        this.connected.value = connected
    }

    private suspend fun handleFrame(json: JSONObject) {
        // Frame types not listed fall through the when and are ignored.
        when (json.optString("type")) {
            "ready" -> sync?.kick()
            "message" -> json.optJSONObject("message")?.let { upsertServerMessage(it, live = true) }
            "message-recalled" -> {
                // The list refresh runs before the local lookup, so the home row updates even when
                // this device never stored the recalled message; in that case the return skips the
                // MessagesChanged event.
                val signal = NativeMessageActionData.recallSignal(json)
                // A recalled last message reads as a recall in the list the server gives: the home row takes it.
                refreshConversations()
                val row = msgDao.byServerId(signal.messageId) ?: return
                msgDao.update(row.copy(recalled = true, recalledBy = signal.recalledBy, recalledByName = signal.recalledByName))
                eventFlow.tryEmit(Event.MessagesChanged(signal.conversationId))
            }
            "message-edited" -> {
                val signal = NativeMessageActionData.editSignal(json)
                // Re-fetches the edited message in full and stores it; the reply may wrap it in
                // 'message' or be the message itself.
                upsertServerMessage(api.getMessage(signal.messageId).let { it.optJSONObject("message") ?: it })
            }
            "read" -> {
                val cid = json.optLong("conversation_id")
                val reader = json.optLong("user_id")
                val conv = convDao.get(cid) ?: return
                // A receipt from this identity is skipped, so only the other side's reads move the
                // peer marker.
                if (reader == myId) return
                // maxOf keeps the marker from moving back when receipts arrive out of order:
                // stored 120, incoming 115 → stays 120; a null stored value counts as 0.
                conv.peerLastReadMessageId = maxOf(conv.peerLastReadMessageId ?: 0L, json.optLong("last_read_message_id"))
                convDao.upsert(conv)
                eventFlow.tryEmit(Event.MessagesChanged(cid))
            }
            "friend-changed" -> NativeFriendChangeData.parse(json)?.let {
                eventFlow.tryEmit(Event.FriendChanged(it.change, it.friendshipId, it.peerId, it.peerName))
            }
            "conversation-updated" -> {
                // Accepts the snake_case key, then the camelCase one; with neither, the id is 0.
                val cid = json.optLong("conversation_id", json.optLong("conversationId"))
                onSocketFrameArchiveAndRefresh(json.optBoolean("archived"), cid, AuthStore.snapshot())
                eventFlow.tryEmit(Event.ConversationMetaChanged(cid))
            }
            "store-task-alert" -> eventFlow.tryEmit(Event.StoreTaskAlert(json.optLong("storeId")))
            "store-reception-changed" ->
                eventFlow.tryEmit(Event.StoreReceptionChanged(json.optLong("conversation_id", json.optLong("conversationId"))))
            "store-handoff-request" -> NativeHandoffAlertData.parse(json)?.let {
                eventFlow.tryEmit(Event.StoreHandoffRequest(AuthStore.snapshot(), it))
            }
        }
    }

    // ---- server data → Room ----

    /**
     * Stores one server message. A row already known by server id or by client message id (our own
     * send) is updated in place, keeping its local id, local file and a known recall. Returns true
     * for a new row; a live new message from someone else updates its conversation and may alert.
     */
    suspend fun upsertServerMessage(json: JSONObject, live: Boolean = false): Boolean {
        // Input that does not parse, or a message without a server id, is ignored and reports
        // false.
        val incoming = ModelParse.message(json) ?: return false
        val serverId = incoming.serverId ?: return false
        val cid = incoming.conversationId
        // A message the user deleted on this device is not brought back by sync or live frames.
        if (msgDao.isLocallyDeleted(identityId, cid, serverId)) return false
        // Falls back to the client message id, which matches a row this device queued before the
        // server assigned an id.
        val existing = msgDao.byServerId(serverId) ?: msgDao.byClientMsgId(cid, incoming.clientMsgId)
        if (existing != null) {
            // The recall merge applies only to a row already known by server id; a row matched by
            // client id takes the incoming fields, apart from the local ones kept below.
            val merged = if (existing.serverId == serverId) NativeMessageRecallData.merge(existing, incoming) else incoming
            msgDao.update(
                merged.copy(
                    localId = existing.localId,
                    localMediaPath = existing.localMediaPath,
                    readCount = if (merged.readCount < 0) existing.readCount else merged.readCount,
                ),
            )
            eventFlow.tryEmit(Event.MessagesChanged(cid))
            // An update is not a new row, so even a live frame does not run arrival handling or
            // alerts for it.
            return false
        }
        // New rows never store a negative read count: -1 becomes 0.
        val row = incoming.copy(readCount = incoming.readCount.coerceAtLeast(0))
        // The sync and a page fetch may store the same message at once: the later one updates the row the first stored.
        row.localId = try {
            msgDao.insert(row)
        } catch (e: android.database.sqlite.SQLiteConstraintException) {
            // A constraint clash that is not caused by a row with the same server id is rethrown;
            // otherwise the retry finds that row and takes the update branch.
            if (msgDao.byServerId(serverId) == null) throw e
            return upsertServerMessage(json, live)
        }
        eventFlow.tryEmit(Event.MessagesChanged(cid))
        // Only live socket messages count as arrivals; pages and sync results only store.
        if (live) applyArrival(row)
        return true
    }

    private suspend fun applyArrival(m: MessageEntity) {
        val cid = m.conversationId
        val fromOther = m.senderId != myId
        // Mentions JSON that does not parse counts as no mention; an entry with all set, or with
        // this identity's user_id, counts as a mention.
        val mentionedMe = m.mentionsJson?.let { mentions ->
            runCatching { org.json.JSONArray(mentions) }.getOrNull()?.let { arr ->
                (0 until arr.length()).any { i -> arr.optJSONObject(i)?.let { it.optBoolean("all") || it.optLong("user_id") == myId } == true }
            }
        } == true
        // The @ flag is local (refresh carries it over); unread counts and order come from the server.
        if (fromOther && mentionedMe && cid != openConversationId) {
            // The flag is not set for the conversation on screen, which the user is already
            // reading.
            convDao.get(cid)?.let { it.mentionUnread = true; convDao.upsert(it) }
        }
        // The refresh runs before the conversation is read, so the alert sees the server's unread
        // count and order.
        refreshConversations()
        // A conversation still unknown after the refresh gets no alert.
        val conv = convDao.get(cid) ?: return
        ChatIncomingMessageAlert.handle(
            ChatGraph.appCtx, conv, m,
            liveArrival = true,
            isNewServerRow = true,
            mentionedMe = mentionedMe,
            foreground = ChatGraph.isObservedForeground,
            sourceIdentityId = identityId,
        )
    }

    /** Reloads the conversation list from the server; a failure leaves the local list as it is. */
    suspend fun refreshConversations() {
        val array = try {
            api.getConversations()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ChatLog.w("conversations:refresh failed ${e.message}")
            return
        }
        // Entries that are not objects or do not parse are dropped rather than failing the whole
        // refresh.
        val parsed = (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(ModelParse::conversation) }
        applyParsedConversations(parsed, AuthStore.userId(), parsed.map { it.id }.toSet())
        // One event per conversation the server returned, not one for the list.
        parsed.forEach { eventFlow.tryEmit(Event.ConversationMetaChanged(it.id)) }
    }

    suspend fun conversationsOnce(): List<ConversationEntity> = convDao.visibleOnce(AuthStore.userId(), identityId)

    fun observeConversation(conversationId: Long): Flow<ConversationEntity?> = convDao.observe(conversationId)

    fun observeChatGroups(access: ChatListAccess = ChatListAccess()): Flow<List<ChatConversationGroup>> =
        convDao.observeAll(AuthStore.userId(), identityId).map { observeChatGroups(it, access) }

    /** The conversation id for a direct chat with a user, a store's service chat, or a group id as it is. */
    suspend fun resolveConversationId(id: Long, type: String): Long {
        // Throws IllegalArgumentException for an id of 0 or less.
        require(id > 0L)
        val reply = when (type) {
            "direct" -> {
                // A direct chat already stored locally is answered without a network call.
                convDao.allOnce().firstOrNull { it.type == "direct" && it.otherUserId == id }?.let { return it.id }
                api.getDirectConversation(id)
            }
            "store" -> api.getStoreConversation(id)
            else -> return id
        }
        // The reply may wrap the conversation or be it; a reply that does not parse gives 0.
        val conv = ModelParse.conversation(reply.optJSONObject("conversation") ?: reply) ?: return 0L
        // Inserted only when unknown, so the row already stored, with its local fields, is not
        // overwritten.
        if (convDao.get(conv.id) == null) convDao.upsert(conv)
        return conv.id
    }

    fun requestTailFetch(conversationId: Long, force: Boolean) {
        // A second request while a fetch for that conversation runs is dropped unless force is
        // set; a forced one starts another fetch alongside it.
        if (!tailFetches.add(conversationId) && !force) return
        scope.launch {
            try {
                // A null cursor asks for the newest page.
                val page = api.getMessages(conversationId, null)
                val array = page.optJSONArray("messages") ?: return@launch
                for (i in 0 until array.length()) array.optJSONObject(i)?.let { upsertServerMessage(it) }
                // One event after the whole page, besides those each stored row already sent.
                eventFlow.tryEmit(Event.MessagesChanged(conversationId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ChatLog.w("tail:fetch cid=$conversationId failed ${e.message}")
            } finally {
                tailFetches.remove(conversationId)
            }
        }
    }

    suspend fun latestOtherSenderUserId(conversationId: Long, me: Long): Long? = msgDao.latestOtherSender(conversationId, me)

    // ---- sending ----

    private fun newRow(conversationId: Long, type: String, content: String, reply: MessageEntity?) = MessageEntity(
        clientMsgId = UUID.randomUUID().toString(),
        conversationId = conversationId,
        senderId = myId,
        senderName = displayNameOf(),
        messageType = type,
        content = content,
        replyToServerId = reply?.serverId,
        createdAt = System.currentTimeMillis(),
        status = MessageEntity.STATUS_SENDING,
    )

    /** Stores the text as a sending row, hands the row to [onRow], then sends it from the outbox. */
    suspend fun sendText(
        conversationId: Long,
        text: String,
        reply: MessageEntity?,
        onRow: ((MessageEntity) -> Unit)? = null,
    ): Long {
        // check throws IllegalStateException with the sign-in message when there is no user or
        // token, before any row is written.
        check(AuthStore.userId() > 0L && !AuthStore.token().isNullOrBlank()) { "请先登录" }
        // Blank text throws IllegalArgumentException, so no empty row is stored.
        require(text.isNotBlank()) { "不能发送空白消息" }
        val row = newRow(conversationId, "text", text, reply)
        // The generated local id is written back into the row, so the callback and the outbox both
        // see it.
        row.localId = msgDao.insert(row)
        eventFlow.tryEmit(Event.MessagesChanged(conversationId))
        // The callback runs on the main thread and returns before sending starts, so the UI can
        // show the row in its sending state first.
        onRow?.let { callback -> withContext(Dispatchers.Main) { callback(row) } }
        scheduleOutbox(row.localId, row)
        return row.localId
    }

    /** Copies a compressed image into the emoji outbox when needed, stores its row and sends it. */
    suspend fun sendImage(
        conversationId: Long,
        compressed: ImageCompressor.Result,
        owner: NativeEmojiDeliveryData.Owner,
        reply: MessageEntity? = null,
        onEnqueued: ((MessageEntity) -> Unit)? = null,
    ): Long {
        // The identity is captured before any file work, so the enqueue is tied to the account
        // that started the send.
        val identity = AuthStore.snapshot()
        val copied = Ref.ObjectRef<ImageCompressor.Result>()
        // prepareImageCopy fills copied when it made a copy; that copy is what the finally below
        // deletes if enqueuing does not finish.
        val ready = prepareImageCopy(compressed, owner, copied)
        val meta = JSONObject().put("mime", ready.mime).put("width", ready.width).put("height", ready.height)
            .put("thumb", ready.thumbFile.path)
        val row = newRow(conversationId, "image", "", reply).copy(localMediaPath = ready.file.path, attachmentMeta = meta.toString())
        val enqueued = Ref.BooleanRef()
        try {
            val localId = sendImageEnqueue(identity, this, row, enqueued, onEnqueued)
            // Kept by local id so deliver can find the emoji-outbox owner and clean up once the
            // server accepts the image.
            imageOwners[localId] = owner
            return localId
        } finally {
            // If sendImageEnqueue threw before the row was enqueued, the copied image and its
            // thumbnail are removed so no orphan files stay behind.
            if (!enqueued.element) copied.element?.let { it.file.delete(); it.thumbFile.delete() }
        }
    }

    /** Copies a video into the video outbox, stores its row, reports it and sends it. */
    suspend fun sendVideo(
        conversationId: Long,
        file: File,
        name: String,
        identity: AuthStore.Snapshot,
        owner: NativeChatVideoData.Owner,
        onPrepared: (MessageEntity) -> Unit,
    ): Long {
        // Throws when the account changed after the video was picked, before any file is copied.
        check(AuthStore.isCurrentIdentity(identity)) { "登录身份已改变，请重新发送视频" }
        val filesDir = ChatGraph.appCtx.filesDir
        // A file already in this owner's video outbox is reused; any other file is copied in
        // first, so the send works on its own copy.
        val draft = NativeChatVideoData.ownedFile(filesDir, file.path, owner) ?: NativeChatVideoData.newFile(filesDir, owner, name).also { target ->
            file.inputStream().use { input -> target.outputStream().use { NativeChatVideoData.copyOriginal(input, it) } }
        }
        val meta = JSONObject().put("mime", NativeChatVideoData.mime(name)).put("originalName", name)
            .put(NativeChatVideoData.META_KEY, videoDigest(draft))
        val row = newRow(conversationId, "video", "", null).copy(localMediaPath = draft.path, attachmentMeta = meta.toString())
        row.localId = msgDao.insert(row)
        eventFlow.tryEmit(Event.MessagesChanged(conversationId))
        // onPrepared runs on the main thread and returns before the outbox send is scheduled.
        withContext(Dispatchers.Main) { onPrepared(row) }
        scheduleOutbox(row.localId, row)
        return row.localId
    }

    /** Stores a recorded voice message as a sending row, hands it to [onRow] and sends it. */
    suspend fun sendAudio(conversationId: Long, file: File, seconds: Int, onRow: (MessageEntity) -> Unit): Long {
        check(AuthStore.userId() > 0L && !AuthStore.token().isNullOrBlank()) { "请先登录" }
        // deliverMedia reads duration_seconds back as the upload duration and drops it when it is
        // 0 or less.
        val meta = JSONObject().put("mime", "audio/mp4").put("originalName", file.name).put("duration_seconds", seconds)
        return queueMedia(conversationId, "audio", file, meta, onRow)
    }

    /** Stores a picked file as a sending row, hands it to [onRow] and sends it. */
    suspend fun sendFile(conversationId: Long, file: File, name: String, mime: String, onRow: (MessageEntity) -> Unit): Long {
        check(AuthStore.userId() > 0L && !AuthStore.token().isNullOrBlank()) { "请先登录" }
        // The size is recorded when the file is queued, not when it is uploaded.
        val meta = JSONObject().put("mime", mime).put("originalName", name).put("size", file.length())
        return queueMedia(conversationId, "file", file, meta, onRow)
    }

    // Unlike sendImage and sendVideo, the file is used where it lies and is not copied into an
    // outbox first.
    private suspend fun queueMedia(conversationId: Long, type: String, file: File, meta: JSONObject, onRow: (MessageEntity) -> Unit): Long {
        val row = newRow(conversationId, type, "", null).copy(localMediaPath = file.path, attachmentMeta = meta.toString())
        row.localId = msgDao.insert(row)
        eventFlow.tryEmit(Event.MessagesChanged(conversationId))
        withContext(Dispatchers.Main) { onRow(row) }
        scheduleOutbox(row.localId, row)
        return row.localId
    }

    /** Sends a queued row in the background; a failure marks it failed so it can be resent. */
    fun scheduleOutbox(localId: Long, row: MessageEntity) {
        // Each call starts its own coroutine, so two rows queued one after the other may reach the
        // server in either order.
        scope.launch { deliver(localId, row) }
    }

    /** Resends a failed row that never reached the server. */
    suspend fun resend(localId: Long) {
        val row = msgDao.byLocalId(localId) ?: return
        // Anything other than this identity's own failed, unsent row is left as it is; a sending
        // or delivered row is never sent twice through here.
        if (row.serverId != null || row.status != MessageEntity.STATUS_FAILED || row.senderId != myId) return
        // The row is marked sending and stored before the outbox runs, so the UI leaves the failed
        // state at once.
        val sending = row.copy(status = MessageEntity.STATUS_SENDING)
        msgDao.update(sending)
        eventFlow.tryEmit(Event.MessagesChanged(row.conversationId))
        scheduleOutbox(localId, sending)
    }

    private suspend fun deliver(localId: Long, row: MessageEntity) {
        // Captured once, so every request for this row carries the same identity even if the
        // account switches mid-send.
        val identity = AuthStore.snapshot()
        try {
            val reply = when (row.messageType) {
                "text" -> NativeTextDeliveryData.receipt(
                    row,
                    api.sendMessage(row.conversationId, row.content, "text", row.replyToServerId, row.clientMsgId, identity),
                )
                "image", "video", "audio", "file" -> deliverMedia(row, identity)
                else -> error("不支持的消息类型")
            }
            // The reply carries the client message id, so upsertServerMessage updates the sending
            // row in place instead of adding a second one.
            upsertServerMessage(reply)
            // The video outbox copy is cleaned only after the server accepted it; a failed send
            // keeps the file for resend.
            if (row.messageType == "video") cleanupVideoOutbox(File(checkNotNull(row.localMediaPath)))
            // remove returns the owner once, so the emoji-outbox cleanup runs for the first
            // successful delivery only.
            if (row.messageType == "image") imageOwners.remove(localId)?.let { owner ->
                val thumb = JSONObject(row.attachmentMeta ?: "{}").optString("thumb")
                cleanupEmojiOutbox(msgDao.byLocalId(localId), owner, File(checkNotNull(row.localMediaPath)) to File(thumb))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ChatLog.w("outbox:send local=$localId failed ${e.message}")
            // Only a row still without a server id is marked failed; if the server copy was
            // already stored and a later cleanup threw, the row keeps its delivered state.
            msgDao.byLocalId(localId)?.takeIf { it.serverId == null }?.let {
                msgDao.update(it.copy(status = MessageEntity.STATUS_FAILED))
                eventFlow.tryEmit(Event.MessagesChanged(it.conversationId))
            }
        }
    }

    private suspend fun deliverMedia(row: MessageEntity, identity: AuthStore.Snapshot): JSONObject {
        // A row with no file path throws IllegalStateException with the attachment message, which
        // deliver turns into a failed row.
        val file = File(checkNotNull(row.localMediaPath) { "附件文件缺失" })
        val meta = JSONObject(row.attachmentMeta ?: "{}")
        if (row.messageType == "video") {
            // A video whose bytes no longer match the digest taken when it was queued fails
            // instead of uploading other content.
            check(videoActualHash(file) == meta.optString(NativeChatVideoData.META_KEY)) { "视频文件已变化，请重新选择" }
        }
        // The cover is the thumb path from meta, or else a sibling named after the file
        // (/x/clip.mp4 → /x/clip.thumb.jpg), and it is used only when that file exists.
        val cover = (meta.optString("thumb").takeIf { it.isNotBlank() }?.let(::File)
            ?: File(file.parentFile, "${file.nameWithoutExtension}.thumb.jpg")).takeIf { it.isFile }
        val json = api.uploadAttachment(
            row.conversationId, file,
            meta.optString("originalName").ifBlank { file.name },
            meta.optString("mime").ifBlank { "application/octet-stream" },
            durationSeconds = meta.optInt("duration_seconds").takeIf { it > 0 },
            clientMsgId = row.clientMsgId,
            coverDataUrl = cover?.let { encodeCoverData(it) },
            width = meta.optInt("width").takeIf { it > 0 },
            height = meta.optInt("height").takeIf { it > 0 },
            expectedIdentity = identity,
            replyToMessageId = row.replyToServerId,
        )
        // Image uploads are turned into a receipt from the row and the reply; other types are
        // stored from the reply itself.
        return if (row.messageType == "image") NativeImageDeliveryData.receipt(row, json) else json
    }

    // ---- message actions ----

    suspend fun messageActions(conversationId: Long, serverIds: List<Long>): NativeConversationMessageActions =
        NativeMessageActionData.conversation(api.messageCapabilities(conversationId, serverIds), conversationId, serverIds)

    suspend fun messageActions(message: MessageEntity): NativeMessageActions {
        // A message without a server id throws IllegalStateException with the not-yet-sent
        // message.
        val serverId = checkNotNull(message.serverId) { "消息尚未发送" }
        // getValue throws NoSuchElementException when the server's capabilities leave out this id.
        return messageActions(message.conversationId, listOf(serverId)).itemsById.getValue(serverId)
    }

    /** Recalls one of the messages; null when it was recalled, otherwise the reason shown to the user. */
    suspend fun recallMessage(localId: Long): String? {
        val row = msgDao.byLocalId(localId) ?: return "消息不存在"
        val serverId = row.serverId ?: return "消息尚未发送，不能撤回"
        return try {
            val actions = messageActions(row)
            // When recall is not allowed or has already happened, the capability's own reason is
            // returned and no request is sent.
            if (!actions.canRecall || actions.recalled) return actions.recallReason()
            // Each recall request gets a fresh random id.
            api.recallMessage(serverId, actions.mutation(UUID.randomUUID().toString()))
            // The local row is marked recalled right after the server accepts, without waiting for
            // the socket's recall frame.
            msgDao.update(row.copy(recalled = true, recalledBy = myId, recalledByName = displayNameOf()))
            eventFlow.tryEmit(Event.MessagesChanged(row.conversationId))
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.message ?: "撤回失败，请重试"
        }
    }

    /** Recalls several messages by server id; the count recalled (-1 when nothing was sent) and the first failure. */
    suspend fun batchRecall(conversationId: Long, serverIds: List<Long>): Pair<Int, String?> = try {
        val actions = messageActions(conversationId, serverIds)
        // A server id missing from the capabilities makes getValue throw, which the catch below
        // reports as -1.
        val commands = NativeMessageActionData.commands(serverIds.map { actions.itemsById.getValue(it) }) {
            UUID.randomUUID().toString()
        }
        // A reply without results counts as nothing recalled: 0 with no failure.
        val results = api.batchRecall(conversationId, commands).optJSONArray("results") ?: org.json.JSONArray()
        var count = 0
        var failure: String? = null
        for (i in 0 until results.length()) {
            val item = results.optJSONObject(i) ?: continue
            if (item.optBoolean("ok")) {
                count++
                msgDao.byServerId(item.optLong("messageId"))?.let {
                    msgDao.update(it.copy(recalled = true, recalledBy = myId, recalledByName = displayNameOf()))
                }
            } else if (failure == null) {
                // Only the first failure is kept; an empty or blank error message falls back to
                // the generic partial-failure text.
                failure = item.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() } ?: "部分消息未撤回"
            }
        }
        // One event for the whole batch instead of one per message.
        eventFlow.tryEmit(Event.MessagesChanged(conversationId))
        count to failure
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        -1 to e.message
    }

    /** Hides a message on this device; a sent one is remembered so sync does not bring it back. */
    suspend fun deleteLocalMessage(localId: Long) {
        val row = msgDao.byLocalId(localId) ?: return
        // The shared top-level deleteLocalMessage gets this repository and the identity id, and
        // does the removal itself.
        deleteLocalMessage(row, this, localId, identityId)
        eventFlow.tryEmit(Event.MessagesChanged(row.conversationId))
    }

    /** Forwards each sent message to the target conversation; the number forwarded. */
    suspend fun forwardMessages(messages: List<MessageEntity>, targetConversationId: Long): Int {
        var count = 0
        for (m in messages) {
            // Unsent messages are skipped without counting as forwarded or failed.
            val serverId = m.serverId ?: continue
            try {
                // One request per message; a failure is logged and the loop goes on, so the count
                // may be below the number sent in.
                api.forward(serverId, listOf(targetConversationId))
                count++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ChatLog.w("forward:$serverId failed ${e.message}")
            }
        }
        // The forced fetch runs even when one is already in flight, so the target conversation
        // loads the forwarded copies.
        if (count > 0) requestTailFetch(targetConversationId, true)
        return count
    }

    suspend fun mergeForward(messages: List<MessageEntity>, targetConversationId: Long): Boolean {
        val ids = messages.mapNotNull { it.serverId }
        // With no sent messages, nothing is requested and false is returned.
        if (ids.isEmpty()) return false
        return try {
            api.mergeForward(ids, listOf(targetConversationId))
            requestTailFetch(targetConversationId, true)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ChatLog.w("forward:merge failed ${e.message}")
            false
        }
    }

    suspend fun confirmAnnouncement(conversationId: Long): Boolean = try {
        api.confirmAnnouncement(conversationId)
        // The list is reloaded so the conversation's stored row takes in the confirmed state from
        // the server.
        refreshConversations()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ChatLog.w("announcement:confirm failed ${e.message}")
        false
    }

    /** Creates a solitaire; its message row, or null when the server refused. */
    suspend fun createSolitaire(conversationId: Long, title: String, format: String): MessageEntity? = try {
        val reply = api.createSolitaire(conversationId, title, format)
        val message = reply.optJSONObject("message") ?: reply
        upsertServerMessage(message)
        // The created row is read back by server id; a reply that does not parse gives null even
        // though the server accepted it.
        ModelParse.message(message)?.serverId?.let { msgDao.byServerId(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ChatLog.w("solitaire:create failed ${e.message}")
        null
    }

    /** Saves pin or notify mode on the server, then in the local row. */
    suspend fun updateMySettings(conversationId: Long, pinned: Boolean?, notifyMode: String?) {
        // Server first: if this throws, the local row is not touched and the exception reaches the
        // caller.
        api.updateMySettings(conversationId, pinned, notifyMode)
        // A conversation not stored locally only gets the event.
        convDao.get(conversationId)?.let { conv ->
            pinned?.let { conv.pinned = it }
            notifyMode?.let { conv.notifyMode = it }
            convDao.upsert(conv)
        }
        eventFlow.tryEmit(Event.ConversationMetaChanged(conversationId))
    }

    /** Removes a group conversation and its messages from this device and keeps it out of the list. */
    suspend fun dismissGroupConversation(conversationId: Long) {
        val owner = AuthStore.userId()
        // The messages are removed first; the dismissal state is then written for this user and
        // identity, being created when none exists.
        deleteConversationLocal(msgDao.allIn(conversationId), this, conversationId, identityId)
        val state = convDao.localState(owner, identityId, conversationId)
            ?: LocalConversationStateEntity(owner, identityId, conversationId)
        convDao.dismiss(state.copy(dismissed = true))
        eventFlow.tryEmit(Event.ConversationMetaChanged(conversationId))
    }

    /** Marks a dissolved group archived on this device while [identity] is still signed in. */
    suspend fun markGroupArchived(conversationId: Long, identity: AuthStore.Snapshot = AuthStore.snapshot()) {
        // Does nothing when the account switched after the snapshot, so the state is not written
        // for another user.
        if (!AuthStore.isCurrentIdentity(identity)) return
        val owner = identity.userId
        val state = convDao.localState(owner, identityId, conversationId)
            ?: LocalConversationStateEntity(owner, identityId, conversationId)
        // Only the archived flag changes; the other fields of an existing state row stay as they
        // were.
        convDao.dismiss(state.copy(archived = true))
        eventFlow.tryEmit(Event.ConversationMetaChanged(conversationId))
    }
}
