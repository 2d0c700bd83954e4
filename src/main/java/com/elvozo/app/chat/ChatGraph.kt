/*
 * Holds the process-wide chat components: storage, API, repository, sync, socket and audio player.
 * They are built once by ensure, which must run before any lateinit field is read. Foreground
 * state is tracked in two ways. One is a manual counter driven by the static resume and pause
 * calls. The other is lifecycle observation, which is pushed to the socket and
 * OperatingChatSessions. Validated-network state feeds the same two places. Repository handoff
 * events become a toast or notification plus beeps. The token hooks restart or stop the transport.
 */
package com.elvozo.app.chat

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.widget.Toast

import com.elvozo.app.chat.audio.AudioPlayer
import com.elvozo.app.chat.bridge.H5EventEmitter
import com.elvozo.app.chat.data.ChatDatabase
import com.elvozo.app.chat.data.ChatRepository
import com.elvozo.app.chat.data.NativeHandoffAlertDeduplicator
import com.elvozo.app.chat.data.NativeHandoffAlertPlan
import com.elvozo.app.chat.data.SyncCoordinator
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApi
import com.elvozo.app.chat.net.ChatSocketManager
import com.elvozo.app.chat.net.NativeForegroundObservation
import com.elvozo.app.chat.service.ChatKeepAliveService
import com.elvozo.app.chat.service.ChatNotifier
import com.elvozo.app.chat.ui.NativeRestrictedAppealActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ChatGraph {
    /**
     * Assigned only inside ensure, so reading any of these fields before ensure has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appCtx: Context
    lateinit var db: ChatDatabase
    lateinit var api: ChatApi
    lateinit var repo: ChatRepository
    lateinit var sync: SyncCoordinator
    lateinit var socket: ChatSocketManager
    lateinit var audioPlayer: AudioPlayer

    /**
     * Volatile so the unlocked first check in ensure sees a true written under the lock by another
     * thread.
     */
    @Volatile private var inited = false
    /**
     * The SupervisorJob keeps one failing collector from cancelling the other coroutines launched
     * here.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val observedForeground = NativeForegroundObservation()
    /**
     * Counts separately from observedForeground and changes only through the two static methods
     * below.
     */
    @Volatile private var foregroundActivities = 0
    /**
     * Starts optimistic and is overwritten by a real connectivity check during ensure.
     */
    @Volatile private var networkAvailable = true
    /**
     * tryEmit needs the extra buffer to succeed without suspending. When 16 values are still
     * pending for a slow subscriber, tryEmit returns false and that change is dropped.
     */
    private val presenceSharingEvents = MutableSharedFlow<Long>(extraBufferCapacity = 16)
    val presenceSharingChanges: SharedFlow<Long> = presenceSharingEvents.asSharedFlow()

    @JvmStatic
    fun onActivityResumed() {
        foregroundActivities += 1
    }

    @JvmStatic
    fun onActivityPaused() {
        // An unmatched pause is clamped, so with a count of 0 the result stays 0 instead of going
        // to -1.
        foregroundActivities = (foregroundActivities - 1).coerceAtLeast(0)
    }

    val isForeground: Boolean
        get() = foregroundActivities > 0

    val isObservedForeground: Boolean
        get() = observedForeground.isForeground()

    val isNetworkAvailable: Boolean
        get() = networkAvailable

    // 一次性初始化：建好存储、网络、socket 与同步组件，并挂上前台与网络状态监听。
    @JvmStatic
    fun ensure(ctx: Context) {
        if (inited) return
        synchronized(this) {
            if (inited) return
            // The application context is stored so no Activity is kept alive by this singleton.
            val app = ctx.applicationContext
            // AuthStore is initialised first because the token check at the end of ensure reads
            // from it.
            AuthStore.init(app)
            appCtx = app
            db = ChatDatabase.get(app)
            api = ChatApi(app)
            audioPlayer = AudioPlayer(app)
            // Built in dependency order: the repository needs db and api, and sync needs the
            // repository and the sync-state DAO.
            repo = ChatRepository(db, api)
            sync = SyncCoordinator(api, repo, db.syncStateDao())
            socket = ChatSocketManager(app).apply {
                onPresenceSharingChanged = { presenceSharingEvents.tryEmit(it) }
                (app as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityResumed(activity: Activity) {
                        // NativeRestrictedAppealActivity is ignored entirely, so showing it never
                        // changes the observed foreground state.
                        if (activity !is NativeRestrictedAppealActivity) {
                            publishForeground(observedForeground.resume(activity))
                        }
                    }
                    override fun onActivityPaused(activity: Activity) {
                        if (activity !is NativeRestrictedAppealActivity) {
                            publishForeground(observedForeground.pause(activity))
                        }
                    }
                    // Destruction is fed through pause as well, so an activity that goes away is
                    // removed from the observation.
                    override fun onActivityDestroyed(activity: Activity) {
                        if (activity !is NativeRestrictedAppealActivity) {
                            publishForeground(observedForeground.pause(activity))
                        }
                    }
                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
                    override fun onActivityStarted(activity: Activity) = Unit
                    override fun onActivityStopped(activity: Activity) = Unit
                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
                })
                listener = repo
            }
            // Forwards the token the failing request carried, not the current one.
            api.onUnauthorized = { sentToken -> repo.notifyAuthExpired(sentToken) }
            repo.bindTransport(socket, sync)
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            // Reads the state synchronously, so the socket has a real value before any callback
            // fires.
            networkAvailable = connectivity.usable()
            socket.setNetworkAvailable(networkAvailable)
            // Every callback recomputes from activeNetwork rather than from the callback's own
            // network argument.
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = connectivity.publishNetwork()

                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) = connectivity.publishNetwork()

                override fun onLost(network: Network) = connectivity.publishNetwork()
            })
            inited = true

            // 总未读数变化推送给 H5。
            appScope.launch {
                db.conversationDao().observeTotalUnread()
                    .collect { H5EventEmitter.onUnreadChanged(it) }
            }

            appScope.launch {
                // Only StoreHandoffRequest events are handled. Events for an identity that is no
                // longer current are dropped. The deduplicator lets only the first alert for a
                // given revision and signal through.
                repo.events.collect { event ->
                    val handoff = event as? ChatRepository.Event.StoreHandoffRequest
                        ?: return@collect
                    if (!AuthStore.isCurrentIdentity(handoff.identity)) return@collect
                    if (!handoffAlerts.firstForIdentity(
                            handoff.identity.identityRevision,
                            handoff.signal,
                        )
                    ) return@collect
                    // In the foreground the alert is a toast, and otherwise a system notification
                    // carrying the ticket id.
                    if (isObservedForeground) {
                        Toast.makeText(appCtx, "有事项指定转交给您，请及时核对并接收", Toast.LENGTH_LONG).show()
                    } else {
                        ChatNotifier.notifyHandoff(appCtx, handoff.signal.ticketId)
                    }
                    // The beeps run in a separate coroutine so event collection isn't blocked. The
                    // mutex keeps two handoffs' beep sequences from overlapping.
                    appScope.launch {
                        handoffSoundMutex.withLock {
                            // The identity is checked again because the wait for the lock may
                            // outlast a logout or account switch.
                            if (!AuthStore.isCurrentIdentity(handoff.identity)) return@withLock
                            val tone = try {
                                // ToneGenerator takes volume on a 0–100 scale. If construction
                                // throws, tone is null and the plan still runs with silent beeps.
                                ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
                            } catch (e: Exception) {
                                null
                            }
                            try {
                                NativeHandoffAlertPlan.play(
                                    identityIsCurrent = {
                                        AuthStore.isCurrentIdentity(handoff.identity)
                                    },
                                    startTone = { durationMs ->
                                        try {
                                            tone?.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs)
                                        } catch (e: Exception) {
                                        }
                                    },
                                )
                            } finally {
                                // Released in finally, so the native tone resource is freed even
                                // if the plan throws.
                                tone?.release()
                            }
                        }
                    }
                }
            }

            // 已有登录 token 时才启动 socket、补同步与保活服务。
            if (!AuthStore.token().isNullOrBlank()) {
                socket.start()
                sync.kick()
                ChatKeepAliveService.sync(app)
            }
        }
    }

    /**
     * Property initialisers of the object run when it is first accessed, so these exist before
     * ensure's collectors use them.
     */
    private val handoffAlerts = NativeHandoffAlertDeduplicator()
    private val handoffSoundMutex = Mutex()

    private fun publishForeground(value: Boolean) {
        socket.setForeground(value)
        OperatingChatSessions.setForeground(value)
    }

    private fun ConnectivityManager.usable(): Boolean {
        val network = activeNetwork ?: return false
        val capabilities = getNetworkCapabilities(network) ?: return false
        // Both capabilities are required, so a network with INTERNET but not VALIDATED, such as a
        // captive portal, counts as unavailable.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun ConnectivityManager.publishNetwork() {
        val value = usable()
        // onCapabilitiesChanged fires often, so only actual transitions are pushed on.
        if (networkAvailable == value) return
        networkAvailable = value
        socket.setNetworkAvailable(value)
        OperatingChatSessions.setNetworkAvailable(value)
    }

    // token 更新：停掉所有会话；已初始化则重置鉴权、重连 WS、补同步并同步保活 Service。
    fun onTokenUpdated() {
        // Sessions are stopped even before initialisation, because OperatingChatSessions does not
        // depend on ensure.
        OperatingChatSessions.stopAll()
        if (!inited) return
        // Clearing the deduplicator means alerts for the new identity are not suppressed by
        // earlier ones.
        handoffAlerts.clear()
        repo.resetAuth()
        socket.start()
        sync.kick()
        ChatKeepAliveService.sync(appCtx)
    }

    // token 清除：停掉所有会话；已初始化则断开 WS 并同步保活 Service。
    fun onTokenCleared() {
        OperatingChatSessions.stopAll()
        if (!inited) return
        // Cleared on logout too, so a later login with the same revision and signal alerts again.
        handoffAlerts.clear()
        socket.stop()
        ChatKeepAliveService.sync(appCtx)
    }
}
