/*
 * Keeps per-account chat alert preferences in memory and mirrors them to SharedPreferences under a
 * "user.<id>" key. It also decides on, and plays, the tone for incoming chat messages. initialize
 * loads the cached JSON for the signed-in AuthStore user, update and refresh replace it from the
 * server, and refreshIfStale limits fetches to once per five minutes. Account and per-conversation
 * sound URIs and volumes share the same preferences file under user-scoped keys, and a sentinel
 * string marks a deliberate "no sound" choice. handle asks NativeIncomingMessageAlertPolicy for a
 * decision, then play keeps at most one Ringtone alive under ringtoneLock, stopped by a
 * main-thread timer, while reset clears all of it.
 */
package com.elvozo.app.chat.service

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.data.ConversationEntity
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.data.NativeChatAlertPreferences
import com.elvozo.app.chat.data.NativeIncomingMessageAlertPolicy
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApi
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** Plays incoming chat message sounds and keeps the per-account alert preferences. */
object ChatIncomingMessageAlert {
    private const val PREFS = "elvozo_chat_alert"
    private const val SYSTEM_SOUND_SUFFIX = ".systemSoundUri"
    private const val CONVERSATION_SOUND_PREFIX = ".conversation."
    private const val CONVERSATION_SOUND_VOLUME_SUFFIX = ".volume"
    /**
     * Stored in place of a URI to mean the user picked no sound, which differs from an absent key;
     * an absent key falls back to the account or platform default sound.
     */
    private const val SILENT_SOUND = "__silent__"
    /**
     * 5 * 60 * 1000 = 300000 ms between server fetches of the account preferences.
     */
    private const val REFRESH_INTERVAL_MS = 5 * 60 * 1000L
    /**
     * Upper bound on how long one tone plays before the delayed stop scheduled in play cuts it
     * off.
     */
    private const val MAX_RINGTONE_MS = 8_000L

    /**
     * Lets only one server fetch run at a time; a concurrent caller returns at once instead of
     * waiting.
     */
    private val refreshing = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())
    private val ringtoneLock = Any()
    /**
     * The one ringtone currently playing; read and replaced only inside ringtoneLock, so a new
     * tone, reset or the timer each stop the right instance.
     */
    private var activeRingtone: Ringtone? = null
    /**
     * Volatile because handle, refresh and UI calls may read and swap these from different
     * threads; each value is replaced whole, never mutated.
     */
    @Volatile private var preferences = NativeChatAlertPreferences()
    @Volatile private var currentUserId = 0L
    @Volatile private var refreshedAt = 0L

    fun initialize(ctx: Context) {
        val userId = AuthStore.userId()
        // A signed-out user wipes state rather than loading preferences under a zero id.
        if (userId <= 0L) {
            reset()
            return
        }
        // Already loaded for this user, so in-memory preferences and refreshedAt stay intact and
        // repeated calls from handle cost nothing.
        if (currentUserId == userId) return
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("user.$userId", null)
        // Missing or corrupt JSON yields default preferences instead of throwing; a null raw value
        // passes null to parse.
        preferences = runCatching {
            NativeIncomingMessageAlertPolicy.parse(raw?.let(::JSONObject))
        }.getOrDefault(NativeChatAlertPreferences())
        currentUserId = userId
        // Cached values may be outdated, so the next refreshIfStale fetches immediately.
        refreshedAt = 0L
    }

    /**
     * Persists only muted, sound and volume, under the same JSON keys that initialize later feeds
     * back through parse.
     */
    fun update(ctx: Context, root: JSONObject) {
        val userId = AuthStore.userId()
        if (userId <= 0L) return
        val next = NativeIncomingMessageAlertPolicy.parse(root)
        preferences = next
        currentUserId = userId
        // Marks the preferences fresh so refreshIfStale waits a full interval.
        refreshedAt = System.currentTimeMillis()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(
                "user.$userId",
                JSONObject()
                    .put("chatMuted", next.muted)
                    .put("chatSound", next.sound)
                    .put("chatSoundVolume", next.volume)
                    .toString(),
            )
            .apply()
    }

    suspend fun refresh(ctx: Context, api: ChatApi) {
        // compareAndSet flips false to true for exactly one caller; the rest return without
        // fetching.
        if (!refreshing.compareAndSet(false, true)) return
        // Identity is captured before the network call so a response arriving after a sign-out or
        // account switch can be detected.
        val snapshot = AuthStore.snapshot()
        try {
            // Returning inside try still runs finally, so the refresh flag is released.
            if (snapshot.userId <= 0L || snapshot.token.isNullOrBlank()) return
            val prefs = api.getAccountPreferences()
            // Drops the result if the signed-in identity changed during the fetch, keeping one
            // account's preferences out of another's key.
            if (AuthStore.isCurrentIdentity(snapshot)) update(ctx, prefs)
        } catch (error: Exception) {
            ChatLog.w("chat alert preferences refresh failed: ${error.javaClass.simpleName}")
        } finally {
            refreshing.set(false)
        }
    }

    suspend fun refreshIfStale(ctx: Context, api: ChatApi) {
        initialize(ctx)
        // After initialize loads a new user refreshedAt is 0, so the elapsed time exceeds 300000
        // ms and the first call always fetches.
        if (System.currentTimeMillis() - refreshedAt >= REFRESH_INTERVAL_MS) refresh(ctx, api)
    }

    fun reset() {
        refreshing.set(false)
        // Zeroing the user id makes the next initialize reload from storage, even for the same
        // user.
        currentUserId = 0L
        preferences = NativeChatAlertPreferences()
        refreshedAt = 0L
        synchronized(ringtoneLock) {
            runCatching { activeRingtone?.stop() }
            activeRingtone = null
        }
    }

    private fun systemSoundKey(): String {
        // Uses currentUserId when AuthStore reports no user; for user 42 this gives
        // "user.42.systemSoundUri".
        return "user.${AuthStore.userId().takeIf { it > 0L } ?: currentUserId}$SYSTEM_SOUND_SUFFIX"
    }

    private fun conversationSoundKey(conversationId: Long): String {
        // A non-positive id throws IllegalArgumentException, which reaches every public
        // per-conversation method.
        require(conversationId > 0L) { "会话编号无效" }
        // For user 42 and conversation 7 this yields "user.42.conversation.7.systemSoundUri".
        return "user.${AuthStore.userId().takeIf { it > 0L } ?: currentUserId}" +
            "$CONVERSATION_SOUND_PREFIX$conversationId$SYSTEM_SOUND_SUFFIX"
    }

    private fun conversationVolumeKey(conversationId: Long): String {
        // Strips the sound suffix and appends ".volume", giving "user.42.conversation.7.volume" in
        // the example above.
        return conversationSoundKey(conversationId).removeSuffix(SYSTEM_SOUND_SUFFIX) +
            CONVERSATION_SOUND_VOLUME_SUFFIX
    }

    private fun storedSystemSound(ctx: Context): String {
        // Returns the raw string, which may be SILENT_SOUND; an absent key means the platform
        // default notification sound.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(systemSoundKey(), null) ?: Settings.System.DEFAULT_NOTIFICATION_URI.toString()
    }

    fun systemSoundUriForPicker(ctx: Context): Uri? {
        // A silent or unparsable value becomes null, meaning no sound is selected in the picker.
        return storedSystemSound(ctx).takeIf { it != SILENT_SOUND }?.let { value ->
            runCatching { Uri.parse(value) }.getOrNull()
        }
    }

    fun setSystemSound(ctx: Context, uri: Uri?) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(systemSoundKey(), uri?.toString() ?: SILENT_SOUND)
            .apply()
        // Stops any tone still playing the old choice so it does not overlap a later preview.
        stopActiveRingtone()
    }

    fun conversationUsesAccountSound(ctx: Context, conversationId: Long): Boolean {
        // A conversation follows the account sound until its own key exists; a stored SILENT_SOUND
        // still counts as an override.
        return !ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .contains(conversationSoundKey(conversationId))
    }

    fun conversationSoundUriForPicker(ctx: Context, conversationId: Long): Uri? {
        // With no override, the picker shows the account sound.
        val stored = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(conversationSoundKey(conversationId), null) ?: storedSystemSound(ctx)
        return stored.takeIf { it != SILENT_SOUND }?.let { value ->
            runCatching { Uri.parse(value) }.getOrNull()
        }
    }

    fun setConversationSystemSound(ctx: Context, conversationId: Long, uri: Uri?) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(conversationSoundKey(conversationId), uri?.toString() ?: SILENT_SOUND)
            .apply()
        stopActiveRingtone()
    }

    fun clearConversationSound(ctx: Context, conversationId: Long) {
        // Removing both keys returns the conversation to the account sound and account volume.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(conversationSoundKey(conversationId))
            .remove(conversationVolumeKey(conversationId))
            .apply()
        stopActiveRingtone()
    }

    fun conversationSoundVolume(ctx: Context, conversationId: Long): Int {
        // Defaults to the account volume from preferences; either value is clamped into 0..100.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(conversationVolumeKey(conversationId), preferences.volume)
            .coerceIn(0, 100)
    }

    fun setConversationSoundVolume(ctx: Context, conversationId: Long, volume: Int) {
        // Clamped on write as well, so -5 stores 0 and 140 stores 100.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(conversationVolumeKey(conversationId), volume.coerceIn(0, 100))
            .apply()
    }

    fun conversationSoundTitle(ctx: Context, conversationId: Long): String {
        if (conversationUsesAccountSound(ctx, conversationId)) {
            return "跟随账号（${systemSoundTitle(ctx)}）"
        }
        val uri = conversationSoundUriForPicker(ctx, conversationId) ?: return "无声音"
        // The title comes from the ringtone; a failed lookup or blank title falls back to a fixed
        // label.
        return runCatching { RingtoneManager.getRingtone(ctx, uri)?.getTitle(ctx) }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: "手机系统提示音"
    }

    fun systemSoundTitle(ctx: Context): String {
        if (storedSystemSound(ctx) == SILENT_SOUND) return "无声音"
        // resolvedSoundUri swaps an unplayable URI for the default notification URI, so it returns
        // null only for the silent marker.
        val uri = resolvedSystemSoundUri(ctx) ?: return "无声音"
        return runCatching { RingtoneManager.getRingtone(ctx, uri)?.getTitle(ctx) }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: "系统默认通知音"
    }

    fun handle(
        ctx: Context,
        conv: ConversationEntity,
        message: MessageEntity,
        liveArrival: Boolean,
        isNewServerRow: Boolean,
        mentionedMe: Boolean,
        foreground: Boolean,
        sourceIdentityId: Long,
    ) {
        // Makes sure the preferences belong to the signed-in user before deciding.
        initialize(ctx)
        val selectedIdentityId = OperatingChatSessions.selectedIdentityId
        // Null only when the effective sound (conversation override, else account sound) is the
        // silent marker.
        val selectedConversationSoundUri = resolvedConversationSoundUri(ctx, conv.id)
        val selectedConversationSoundVolume = conversationSoundVolume(ctx, conv.id)
        // decide takes the mute, volume, notify-mode and identity inputs; its sound,
        // playForeground and showNotification fields drive the steps below.
        val decision = NativeIncomingMessageAlertPolicy.decide(
            liveArrival = liveArrival,
            isNewServerRow = isNewServerRow,
            senderIsSelf = NativeIncomingMessageAlertPolicy.senderIsSelf(
                message.senderId, AuthStore.userId(), sourceIdentityId,
            ),
            messageType = message.messageType,
            notifyMode = conv.notifyMode,
            mentionedMe = mentionedMe,
            foreground = foreground,
            preferences = preferences,
            conversationVolume = selectedConversationSoundVolume,
            hasConversationSound = selectedConversationSoundUri != null,
            sourceIdentityId = sourceIdentityId,
            selectedIdentityId = selectedIdentityId,
        )
        // Only messages for the currently selected identity play a tone or post a notification.
        if (sourceIdentityId != OperatingChatSessions.selectedIdentityId) return

        // Sound is only available when not muted, not disabled by the decision,
        // the volume is above zero and a sound URI resolves.
        val hasSound = !preferences.muted &&
            decision.sound != "none" &&
            selectedConversationSoundVolume > 0 &&
            selectedConversationSoundUri != null
        // A foreground decision plays in-app whatever hasSound says; play still returns false for
        // a zero volume.
        val soundStarted = when {
            decision.playForeground -> play(
                ctx,
                selectedConversationSoundVolume,
                selectedConversationSoundUri,
            )
            // In the background the app plays the tone itself only when hasSound holds.
            decision.showNotification && hasSound -> play(
                ctx,
                selectedConversationSoundVolume,
                selectedConversationSoundUri,
            )
            else -> false
        }
        if (decision.showNotification) {
            ChatLog.d(
                "chat alert background cid=${conv.id} sound=${decision.sound} " +
                    "volume=${selectedConversationSoundVolume} appTone=$soundStarted",
            )
            // The notification is posted silent when there is no sound or the app already started
            // its own tone, so the tone is not heard twice.
            ChatNotifier.notifyMessage(
                ctx,
                conv,
                message,
                sourceIdentityId,
                route = "default",
                silent = !hasSound || soundStarted,
            )
        }
    }

    /**
     * Previews the account sound; a volume of 0 returns false without touching any ringtone.
     */
    fun preview(ctx: Context, volume: Int = 100): Boolean =
        volume > 0 && play(ctx, volume)

    fun previewConversation(ctx: Context, conversationId: Long): Boolean {
        // Previews the conversation's effective sound at its effective volume, returning false
        // when the choice is silent.
        val uri = resolvedConversationSoundUri(ctx, conversationId) ?: return false
        return play(ctx, conversationSoundVolume(ctx, conversationId), uri)
    }

    private fun resolvedConversationSoundUri(ctx: Context, conversationId: Long): Uri? {
        // A missing override falls back to the account sound.
        val stored = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(conversationSoundKey(conversationId), null)
            ?: return resolvedSystemSoundUri(ctx)
        return resolvedSoundUri(ctx, stored)
    }

    private fun resolvedSystemSoundUri(ctx: Context): Uri? {
        return resolvedSoundUri(ctx, storedSystemSound(ctx))
    }

    private fun resolvedSoundUri(ctx: Context, stored: String): Uri? {
        // The silent marker is the only input that returns null.
        if (stored == SILENT_SOUND) return null
        val selected = runCatching { Uri.parse(stored) }.getOrNull()
        // A URI counts as playable when RingtoneManager returns a Ringtone for it without
        // throwing.
        val selectedPlayable = selected?.let {
            runCatching { RingtoneManager.getRingtone(ctx, it) }.getOrNull()
        } != null
        // Unparsable or unplayable values degrade to the default notification URI rather than to
        // silence.
        return selected.takeIf { selectedPlayable }
            ?: Settings.System.DEFAULT_NOTIFICATION_URI
    }

    private fun stopActiveRingtone() {
        synchronized(ringtoneLock) {
            runCatching { activeRingtone?.stop() }
            activeRingtone = null
        }
    }

    private fun play(ctx: Context, requestedVolume: Int, selectedUri: Uri? = null): Boolean {
        // For example, 150 becomes 100 and later volume 1.0f, while 50 becomes 0.5f.
        val effectiveVolume = requestedVolume.coerceIn(0, 100)
        if (effectiveVolume == 0) return false
        // Without an explicit URI, the account sound is used.
        val uri = selectedUri ?: resolvedSystemSoundUri(ctx) ?: return false
        val ringtone = runCatching { RingtoneManager.getRingtone(ctx, uri) }.getOrNull()
            ?: return false
        // Failures setting attributes or volume are logged but do not stop playback.
        runCatching {
            ringtone.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            // The per-ringtone volume and looping setters need API 28; older devices play at the
            // stream volume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.volume = effectiveVolume.toFloat() / 100f
                ringtone.isLooping = false
            }
        }.onFailure { error ->
            ChatLog.w("chat system ringtone configuration failed: ${error.javaClass.simpleName}")
        }
        // Stops the previous tone before recording the new one, so at most one plays at a time.
        synchronized(ringtoneLock) {
            runCatching { activeRingtone?.stop() }
            activeRingtone = ringtone
        }
        try {
            ringtone.play()
            ChatLog.d(
                "chat alert system ringtone started title=${systemSoundTitle(ctx)} " +
                    "volume=$effectiveVolume uri=$uri",
            )
        } catch (error: Exception) {
            // On failure the slot is cleared only if it still holds this ringtone, not a newer
            // one.
            synchronized(ringtoneLock) {
                if (activeRingtone === ringtone) activeRingtone = null
            }
            runCatching { ringtone.stop() }
            ChatLog.w("chat system ringtone failed: ${error.javaClass.simpleName}")
            return false
        }
        // Stop this ringtone after MAX_RINGTONE_MS unless a newer one has replaced it.
        handler.postDelayed({
            synchronized(ringtoneLock) {
                if (activeRingtone === ringtone) {
                    activeRingtone = null
                    runCatching { ringtone.stop() }
                }
            }
        }, MAX_RINGTONE_MS)
        // true means playback started, which handle uses to make the notification silent.
        return true
    }

}
