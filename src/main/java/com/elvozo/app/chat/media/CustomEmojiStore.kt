package com.elvozo.app.chat.media

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AtomicFile
import com.elvozo.app.chat.net.AuthStore
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Keeps custom emoji images in app-private storage, one folder per account and identity. `lock`
 * serializes every read and write of a folder and its order file. `cloudLock` serializes the
 * suspend paths that sync with the cloud, so two imports or syncs never interleave their
 * reconciliation.
 */
object CustomEmojiStore {
    const val MAX_ITEMS = 200

    /**
     * `file` is the stored image, and `thumb` is its ".thumb.jpg" sibling, or the image itself
     * when no sibling exists (see item). `mime` comes from header sniffing, and width and height
     * come from a bounds-only decode.
     */
    data class Item(
        val file: File,
        val thumb: File,
        val mime: String,
        val width: Int,
        val height: Int,
    )

    /**
     * Every operation re-checks this pairing of auth snapshot and identity against the live login
     * before touching disk, so work started under one account cannot land in another account's
     * folder.
     */
    data class Scope(val auth: AuthStore.Snapshot, val identityId: Long)

    internal data class Info(val mime: CustomEmojiData.Format, val width: Int, val height: Int)

    internal val lock = Any()
    internal val cloudLock = Mutex()

    /**
     * Returns null when userId is not positive or the token is null or blank. A negative identity
     * id is clamped to 0, so it shares identity 0's folder.
     */
    fun captureScope(identityId: Long): Scope? = AuthStore.snapshot()
        .takeIf { it.userId > 0 && !it.token.isNullOrBlank() }
        ?.let { Scope(it, identityId.coerceAtLeast(0)) }

    fun isCurrent(scope: Scope): Boolean =
        scope.auth.userId > 0 && AuthStore.isCurrentIdentity(scope.auth)

    /**
     * check throws IllegalStateException with this message once the login differs from the
     * captured snapshot.
     */
    internal fun requireCurrent(scope: Scope) =
        check(isCurrent(scope)) { "登录状态已变化，请重新打开表情面板" }

    /**
     * Both parts are clamped to at least 0; userId 42 with identityId -3 gives "42_0".
     */
    internal fun scopeKey(userId: Long, identityId: Long): String =
        "${userId.coerceAtLeast(0)}_${identityId.coerceAtLeast(0)}"

    /**
     * Creates the folder on demand and throws IllegalStateException when it is missing and mkdirs
     * fails.
     */
    internal fun dir(ctx: Context, scope: Scope): File =
        File(ctx.filesDir, "chat-custom-emojis/${scopeKey(scope.auth.userId, scope.identityId)}")
            .also { if (!it.isDirectory && !it.mkdirs()) error("无法创建表情目录，请检查存储空间") }

    /**
     * "emoji_5_1234.png" maps to "emoji_5_1234.png.thumb.jpg" in the same folder.
     */
    private fun thumb(file: File): File = File(file.parentFile, "${file.name}.thumb.jpg")

    /** Adds a compressed image to the collection of the current account and identity. */
    suspend fun add(ctx: Context, identityId: Long, source: ImageCompressor.Result): Item? =
        captureScope(identityId)?.let { addFile(ctx, it, source.file) }

    /**
     * cloudLock is held across both the sync and the import, so the local collection is reconciled
     * with the cloud before the count check and the order write.
     */
    suspend fun addUri(ctx: Context, scope: Scope, uri: Uri): Item? = cloudLock.withLock {
        syncUnlocked(ctx, scope)
        import(ctx, scope, upload = true) {
            // openInputStream can return null, and that case is reported as an unreadable
            // selection.
            ctx.contentResolver.openInputStream(uri)
                ?: throw IllegalArgumentException("无法读取所选文件，请重新选择")
        }
    }

    /** Copies a local image file into the app-private collection. */
    suspend fun addFile(ctx: Context, scope: Scope, file: File): Item? = cloudLock.withLock {
        syncUnlocked(ctx, scope)
        import(ctx, scope, upload = true) {
            if (!file.isFile) throw IllegalArgumentException("图片已不存在，请重新下载后添加")
            file.inputStream()
        }
    }

    internal suspend fun import(
        ctx: Context,
        scope: Scope,
        upload: Boolean,
        open: () -> InputStream,
    ): Item? = withContext(Dispatchers.IO) {
        // The whole input is read into memory once, and these same bytes feed inspection, upload
        // and the local copy.
        val bytes = CustomEmojiCloud.collectBounded(open())
        // decodeFile needs a path, so the bytes are staged in the cache folder. The finally block
        // deletes the staged file whether inspection passes or throws.
        val staged = File.createTempFile("emoji-", ".tmp", ctx.cacheDir)
        val info = try {
            staged.writeBytes(bytes)
            inspect(staged)
        } finally {
            staged.delete()
        }
        val c = CustomEmojiCloud(ctx, scope)
        // The upload runs before the monitor is taken, so a failed upload leaves nothing in the
        // folder.
        val media = if (upload) CustomEmojiCloud.upload(c, bytes) else null
        synchronized(lock) {
            // The login is checked again because it can change while the upload is in flight.
            requireCurrent(scope)
            val d = dir(ctx, scope)
            // Uses the same filter as listUnlocked. With 199 stored images the add passes, and
            // with 200 it throws IllegalArgumentException. A null listFiles skips the check.
            d.listFiles()?.count { it.isFile && !it.name.startsWith(".") && !it.name.endsWith(".thumb.jpg") }
                ?.let { require(it < MAX_ITEMS) { "最多保存 $MAX_ITEMS 个自定义表情" } }
            // The name combines the current millis with a random value in 1000..9998 (the upper
            // bound is exclusive) and the detected extension. Its "emoji_" prefix is what
            // requireOwned demands.
            val target = File(d, "emoji_${System.currentTimeMillis()}_${Random.nextInt(1000, 9999)}.${info.mime.extension}")
            val thumbTarget = thumb(target)
            try {
                // After an upload, both the image and its thumbnail are materialized from the uploaded
                // media. Otherwise the raw bytes are written to both, so the thumbnail is a full copy.
                if (media != null) {
                    CustomEmojiCloud.materializeVerified(target, c, media)
                    CustomEmojiCloud.materializeVerified(thumbTarget, c, media)
                } else {
                    bytes.inputStream().use { input -> target.outputStream().use(input::copyTo) }
                    bytes.inputStream().use { input -> thumbTarget.outputStream().use(input::copyTo) }
                }
                val order = listUnlocked(d).map { it.file.name }
                // Puts the new file's name at the front of the stored order.
                writeOrder(d, listOf(target.name) + order)
                item(target) ?: error("表情图片无效")
            } catch (error: Exception) {
                // When writing either file fails, the new file does not decode, or the order write
                // fails, both files are removed so no half-added emoji stays behind.
                target.delete(); thumbTarget.delete(); throw error
            }
        }
    }

    fun list(ctx: Context, identityId: Long): List<Item> =
        captureScope(identityId)?.let { list(ctx, it) } ?: emptyList()

    fun list(ctx: Context, scope: Scope): List<Item> = synchronized(lock) {
        requireCurrent(scope)
        listUnlocked(dir(ctx, scope))
    }

    internal fun listUnlocked(d: File): List<Item> {
        // Dot files and thumbnails are excluded, and item drops undecodable files. The fallback
        // order is newest lastModified first, with ties broken by name. CustomEmojiData.ordered
        // then merges this with the persisted names.
        val byName = (d.listFiles() ?: error("无法读取表情目录，请检查存储空间"))
            .filter { it.isFile && !it.name.startsWith(".") && !it.name.endsWith(".thumb.jpg") }
            .sortedWith(compareByDescending<File> { it.lastModified() }.thenBy { it.name })
            .mapNotNull(::item)
            .associateBy { it.file.name }
        val persisted = AtomicFile(File(d, ".order.json"))
        // AtomicFile.openRead restores from ".bak" after an interrupted write, so either file
        // counts as a saved order. Malformed JSON throws JSONException to the caller.
        val order = if (persisted.baseFile.exists() || File(d, ".order.json.bak").exists()) {
            val array = JSONArray(persisted.openRead().bufferedReader().use { it.readText() })
            List(array.length()) { array.getString(it) }
        } else emptyList()
        return CustomEmojiData.ordered(byName.keys.toList(), order).mapNotNull(byName::get)
    }

    suspend fun remove(ctx: Context, scope: Scope, items: List<Item>): Int =
        withContext(Dispatchers.IO) {
        synchronized(lock) {
            requireCurrent(scope)
            val d = dir(ctx, scope)
            val current = listUnlocked(d)
            val byName = current.associateBy { it.file.name }
            // Only names present in the folder are considered, and duplicates collapse. The result
            // counts the files that are gone afterwards.
            val selected = items.mapNotNull { byName[it.file.name] }.distinctBy { it.file.name }
            // Every item is checked before anything changes, so one foreign item aborts the whole
            // call with nothing deleted.
            selected.forEach { requireOwned(d, it) }
            val order = current.map { it.file.name }.filterNot { it in selected.map(Item::file).map(File::getName).toSet() }
            // The order is rewritten before any file is deleted.
            writeOrder(d, order)
            selected.sumOf { item ->
                if (item.file.delete() || !item.file.exists()) {
                    item.thumb.delete()
                    1
                } else 0
            }
        }
    }

    suspend fun move(ctx: Context, scope: Scope, item: Item, delta: Int): List<Item> =
        withContext(Dispatchers.IO) {
        synchronized(lock) {
            requireCurrent(scope)
            val d = dir(ctx, scope)
            requireOwned(d, item)
            val current = listUnlocked(d)
            val currentIndex = current.indexOfFirst { it.file.absolutePath == item.file.absolutePath }
            require(currentIndex >= 0) { "表情已不存在，请刷新后重试" }
            // The move is clamped to the ends of the list. With 5 items, an item at index 1 and
            // delta -3, the target is coerceIn(-2, 0, 4), which is 0.
            val targetIndex = (currentIndex + delta).coerceIn(0, current.lastIndex)
            val order = current.map { it.file.name }.toMutableList()
            val moved = order.removeAt(currentIndex)
            order.add(targetIndex, moved)
            writeOrder(d, order)
            // The list is re-read so the caller sees exactly what was persisted.
            listUnlocked(d)
        }
    }

    suspend fun sync(ctx: Context, scope: Scope) {
        cloudLock.withLock { syncUnlocked(ctx, scope) }
    }

    /**
     * The caller must hold cloudLock. Each sync callback takes `lock` and re-checks the scope
     * separately, so the monitor is never held across the whole sync.
     */
    internal suspend fun syncUnlocked(ctx: Context, scope: Scope): CustomEmojiCloud.Manifest =
        withContext(Dispatchers.IO) {
        val remote = CustomEmojiCloud.sync(cloud = CustomEmojiCloud(ctx, scope), load = {
            synchronized(lock) {
                requireCurrent(scope)
                listUnlocked(dir(ctx, scope)).map { CustomEmojiCloud.Local(it.file.name, it.mime, it.file) }
            }
        }) { name, bytes ->
            synchronized(lock) {
                requireCurrent(scope)
                val directory = dir(ctx, scope)
                val file = File(directory, name)
                // Names that resolve outside the scope folder, for example ones containing "../",
                // are rejected.
                require(file.canonicalFile.parentFile == directory.canonicalFile) { "表情文件名无效" }
                file.writeBytes(bytes)
                // Downloaded images get no separate thumbnail, so the same bytes are stored as
                // one.
                thumb(file).writeBytes(bytes)
            }
        }
        synchronized(lock) {
            requireCurrent(scope)
            val directory = dir(ctx, scope)
            // An empty remote order leaves the local order file untouched.
            if (remote.order.isNotEmpty()) writeOrder(directory, remote.order)
        }
        remote
    }

    suspend fun prepareForSend(ctx: Context, scope: Scope, item: Item): ImageCompressor.Result {
        // The catch deletes the files of any result already assigned here before rethrowing.
        var prepared: ImageCompressor.Result? = null
        try {
            return withContext(Dispatchers.IO) {
            synchronized(lock) {
                requireCurrent(scope)
                requireOwned(dir(ctx, scope), item)
                val current = item(item.file) ?: error("表情文件已损坏，请删除后重新添加")
                // Rejects the send when the header-detected type has changed since the item was
                // listed.
                require(current.mime == item.mime) {
                    "表情文件已变化，请重新选择后发送"
                }
                // Only the exceptions matter here: inspect rechecks the size (1 byte to 8 MiB) and
                // the dimensions.
                inspect(item.file)
                require(item.thumb.isFile && item.thumb.length() > 0) {
                    "表情缩略图已损坏，请删除后重新添加"
                }
                val thumbnailOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(item.thumb.absolutePath, thumbnailOptions)
                // This checks the thumbnail's edges and pixel count, including the overflow-free
                // Long product, against the compressor limits.
                require(thumbnailOptions.outWidth in 1..ImageCompressor.MAX_IMAGE_EDGE &&
                    thumbnailOptions.outHeight in 1..ImageCompressor.MAX_IMAGE_EDGE &&
                    thumbnailOptions.outWidth.toLong() * thumbnailOptions.outHeight <= ImageCompressor.MAX_IMAGE_PIXELS) {
                    "表情缩略图已损坏，请删除后重新添加"
                }
                // Only GIF keeps its own extension, and every other format is copied with ".bin".
                val extension = if (current.mime == "image/gif") "gif" else "bin"
                val out = ctx.cacheDir.resolve("chat/sending-raw-${UUID.randomUUID()}.$extension")
                out.parentFile?.mkdirs()
                // overwrite = false makes copyTo throw if the target exists, and the random UUID
                // keeps names distinct.
                item.file.copyTo(out, overwrite = false)
                val copiedFormat = out.inputStream().use { CustomEmojiData.format(it.header()) }
                // The copy must sniff to the same MIME as the stored file and pass a full inspect,
                // which catches a truncated copy.
                if (copiedFormat?.mime != current.mime || inspect(out).mime != copiedFormat) {
                    out.delete(); throw IOException("表情文件复制不完整，请重试")
                }
                val sourceThumb = ctx.cacheDir.resolve("chat/sending-thumb-${UUID.randomUUID()}.jpg")
                item.thumb.copyTo(sourceThumb, overwrite = false)
                // The copied thumbnail is used when its size is in range and it is a recognized
                // image. Otherwise it is deleted and a thumbnail is generated from the copied
                // image.
                val thumb = sourceThumb.absolutePath.takeIf { sourceThumb.length() in 1..ImageCompressor.MAX_THUMBNAIL_BYTES &&
                    ImageCompressor.isRecognizedImage(sourceThumb) } ?: run {
                    sourceThumb.delete(); ImageCompressor.createThumbnail(out)
                }
                ImageCompressor.Result(out, File(thumb), 0, 0, current.mime).also { prepared = it }
            }
        } } catch (error: Exception) {
            prepared?.let { it.file.delete(); it.thumbFile.delete() }
            throw error
        }
    }

    private fun item(file: File): Item? {
        // When no ".thumb.jpg" sibling exists, the image itself is used as its own thumbnail.
        val thumbnail = thumb(file).takeIf { it.exists() } ?: file
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A bounds-only decode leaves a non-positive width or height when the file is not
        // decodable, and the file is then skipped.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val mime = file.inputStream().use { CustomEmojiData.format(it.header()) } ?: return null
        return Item(file, thumbnail, mime.mime, bounds.outWidth, bounds.outHeight)
    }

    internal fun inspect(file: File): Info {
        // The allowed size window is 1 to 8,388,608 bytes (8 × 1024 × 1024).
        if (!file.isFile || file.length() !in 1..8L * 1024 * 1024) {
            throw IllegalArgumentException("表情文件为空或超过8MB")
        }
        val mime = file.inputStream().use { CustomEmojiData.format(it.header()) }
            ?: throw IllegalArgumentException("支持 PNG、JPEG、GIF 和 WebP 图片，请选择真实图片文件")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        CustomEmojiData.requireDimensions(bounds.outWidth, bounds.outHeight)
        return Info(mime, bounds.outWidth, bounds.outHeight)
    }

    /** Ensures the item and its thumbnail live in this scope's directory and are well-formed. */
    internal fun requireOwned(d: File, item: Item) {
        // Comparing canonical parents resolves symlinks and "..", so items from another scope's
        // folder fail.
        require(
            item.file.canonicalFile.parentFile == d.canonicalFile &&
                item.thumb.canonicalFile.parentFile == d.canonicalFile,
        ) { "不能操作其他账号或身份的表情" }
        require(item.file.name.run { startsWith("emoji_") && !endsWith(".thumb.jpg") }) { "表情文件无效" }
        // The thumbnail must be either its sibling or the image itself, the two forms that item
        // produces.
        require(
            item.thumb.canonicalFile == thumb(item.file).canonicalFile ||
                item.thumb.canonicalFile == item.file.canonicalFile,
        ) { "表情缩略图无效" }
    }

    /**
     * The caller must hold `lock`. finishWrite replaces the file atomically, and failWrite leaves
     * the previous order intact.
     */
    internal fun writeOrder(d: File, names: List<String>) {
        val persisted = AtomicFile(File(d, ".order.json"))
        val stream = persisted.startWrite()
        try {
            stream.write(JSONArray(names).toString().toByteArray(Charsets.UTF_8))
            persisted.finishWrite(stream)
        } catch (error: Exception) {
            persisted.failWrite(stream); throw error
        }
    }

    /** Reads up to the first 12 bytes, enough to recognize the image format. */
    private fun InputStream.header(): ByteArray = ByteArray(12).let { bytes ->
        var read = 0
        // read may return fewer bytes than asked, so the loop continues until 12 bytes or end of
        // stream (-1). A 5-byte file yields a 5-byte array.
        while (read < bytes.size) {
            val count = read(bytes, read, bytes.size - read)
            if (count < 0) break
            if (count > 0) read += count
        }
        bytes.copyOf(read)
    }
}
