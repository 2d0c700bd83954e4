/*
 * Bundles the API client, database, repository, sync coordinator and socket for one chat identity.
 * Identity id 0 reuses the shared instances held by ChatGraph. Any other id builds its own set
 * over a Room database named per account and per identity, then wires it up: the socket reports to
 * the repository, the repository is bound to the socket and sync, and unauthorized API replies
 * reach the repository. Call start() after construction to open the socket and kick a sync.
 */
package com.elvozo.app.chat

import android.content.Context
import androidx.room.Room
import com.elvozo.app.chat.audio.AudioPlayer
import com.elvozo.app.chat.data.ChatDatabase
import com.elvozo.app.chat.data.ChatRepository
import com.elvozo.app.chat.data.SyncCoordinator
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApi
import com.elvozo.app.chat.net.ChatSocketManager
import com.elvozo.app.chat.net.OperatingIdentity

class OperatingChatSession(ctx: Context, val identityId: Long) {
    val appCtx: Context = ctx.applicationContext

    /**
     * The repository's name supplier reads this on each lookup, so a later change applies to new
     * lookups; it starts from the identity's name for a positive id, else the account name.
     */
    @Volatile
    var displayName: String? = if (identityId > 0L) OperatingIdentity.displayName(identityId) else AuthStore.userName()

    val api: ChatApi
    val db: ChatDatabase
    val repo: ChatRepository
    val sync: SyncCoordinator
    val socket: ChatSocketManager

    /**
     * A positive identity id acts as the user id; otherwise the signed-in account's id is read
     * fresh on each access.
     */
    val userId: Long get() = if (identityId > 0L) identityId else AuthStore.userId()
    val audioPlayer: AudioPlayer get() = ChatGraph.audioPlayer

    init {
        // Runs before either branch, since both read ChatGraph's instances or its foreground and
        // network flags.
        ChatGraph.ensure(ctx)
        if (identityId == 0L) {
            api = ChatGraph.api
            db = ChatGraph.db
            repo = ChatGraph.repo
            sync = ChatGraph.sync
            socket = ChatGraph.socket
        } else {
            api = ChatApi(appCtx, identityId)
            // The file name holds both the account id and the identity id, so each account keeps
            // separate history per identity.
            db = Room.databaseBuilder(
                appCtx,
                ChatDatabase::class.java,
                "elvozo_im_operator_${AuthStore.userId()}_identity_$identityId.db"
            ).addMigrations(ChatDatabase.MIGRATION_7_8, ChatDatabase.MIGRATION_8_9, ChatDatabase.MIGRATION_9_10)
                .build()
            repo = ChatRepository(
                db,
                api,
                { identityId },
                { displayName ?: OperatingIdentity.displayName(identityId) ?: AuthStore.userName() }
            )
            sync = SyncCoordinator(api, repo, db.syncStateDao())
            socket = ChatSocketManager(appCtx, identityId).also {
                it.listener = repo
                repo.bindTransport(it, sync)
            }
            api.onUnauthorized = { silent -> repo.notifyAuthExpired(silent) }
            // Gives the new socket ChatGraph's current foreground and network state; later changes
            // can be pushed through OperatingChatSessions.
            socket.setForeground(ChatGraph.isObservedForeground)
            socket.setNetworkAvailable(ChatGraph.isNetworkAvailable)
        }
    }

    /**
     * OperatingChatSessions.get calls this on every lookup, not only the first.
     */
    fun start() {
        socket.start()
        sync.kick()
    }
}
