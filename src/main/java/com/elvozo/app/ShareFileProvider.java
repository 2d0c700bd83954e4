package com.elvozo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serves files from this app's cache directory for sharing.
 */
public final class ShareFileProvider extends ContentProvider {
    private static final String TAG = "ShareFileProvider";
    private static final String AUTHORITY_SUFFIX = ".share";
    /**
     * How many idle share files are kept once they pass the ten-minute threshold.
     */
    private static final int KEEP_STALE_FILES = 5;
    private static final long EXPIRE_AFTER_MS = 24L * 60L * 60L * 1000L;
    private static final long TRIM_AFTER_MS = 10L * 60L * 1000L;
    private static final String[] QUERY_COLUMNS =
            {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    public static Uri writeClipboardImage(Context context, byte[] imageBytes)
            throws IOException {
        final File dir = new File(context.getCacheDir(), "clipboard");
        // The millisecond timestamp makes each name distinct. If two writes land in the same
        // millisecond, the later one overwrites the earlier.
        final File file = write(dir, imageBytes, "clipboard-" + System.currentTimeMillis() + ".png");
        // Trimming runs after the write, so the new image counts toward the eight kept.
        trimDirectory(dir, 8);
        return uriFor(context, "clipboard", file.getName());
    }

    public static Uri writeShareFile(Context context, byte[] bytes, String fileName)
            throws IOException {
        final File dir = new File(context.getCacheDir(), "share");
        return uriFor(context, "share", writeShareBytes(dir, bytes, sanitize(fileName),
                System.currentTimeMillis()).getName());
    }

    /** 把本地文件复制进分享目录，返回其 content Uri。 */
    public static Uri copyShareFile(Context context, File source, String fileName)
            throws IOException {
        final File dir = new File(context.getCacheDir(), "share");
        // The current time is passed down as now and becomes the file's modification time, which
        // cleanup then compares against.
        return uriFor(context, "share", copyShareFile(dir, source, sanitize(fileName),
                System.currentTimeMillis()).getName());
    }

    static File copyShareFile(File dir, File source, String name, long now) throws IOException {
        // A missing source, a directory or a zero-length file is rejected before the share
        // directory is even created.
        if (!source.isFile() || source.length() <= 0L) {
            throw new IOException("分享源文件为空");
        }
        ensureDirectory(dir);
        final File target = new File(dir, sanitize(name));
        // The random suffix gives each copy its own temporary file, so concurrent copies to the
        // same name never share one. The .partial- marker keeps cleanup away from it.
        final File tmp = new File(dir, target.getName() + ".partial-" + UUID.randomUUID());
        try {
            try (InputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(tmp)) {
                final byte[] buffer = new byte[64 * 1024];
                for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                // Syncing before the length check and the move puts the data on disk before the
                // final name appears.
                output.getFD().sync();
            }
            // Comparing sizes after the copy catches a source that changed or a short write; a
            // zero length also fails.
            if (tmp.length() != source.length() || tmp.length() == 0L) {
                throw new IOException("分享文件校验失败");
            }
            // Readers see either the previous file or the complete new one, never a half-written
            // one, and an existing file with that name is replaced.
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Stamping the file with now keeps the age checks in cleanShareDirectory on the same
            // clock the caller passed in.
            target.setLastModified(now);
        } finally {
            // After a successful move the temporary is gone, so this deletes only what a failed
            // attempt left behind.
            if (tmp.exists() && !tmp.delete()) {
                Log.w(TAG, "无法清理未完成的分享文件 " + tmp.getName());
            }
        }
        // Cleanup runs only after a successful copy and never touches the file just produced.
        cleanShareDirectory(dir, target, now);
        return target;
    }

    /**
     * Writes the bytes to a temporary file in the share directory, then copies it to its final name.
     */
    static File writeShareBytes(File dir, byte[] bytes, String name, long now) throws IOException {
        if (bytes == null || bytes.length == 0) throw new IOException("分享内容为空");
        ensureDirectory(dir);
        // createTempFile picks a unique name. Its .partial suffix has no hyphen, so the cleanup
        // exclusion does not cover it, but a file this new is too young to be pruned.
        final File temporary = File.createTempFile("share-source-", ".partial", dir);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                output.getFD().sync();
            }
            // The bytes reach their final name through copyShareFile, so this path gets the same
            // sync, length check, atomic move and cleanup. The finally block then removes the
            // staging file.
            return copyShareFile(dir, temporary, name, now);
        } finally {
            if (temporary.exists() && !temporary.delete()) {
                Log.w(TAG, "无法清理分享写入临时文件");
            }
        }
    }

    private static void ensureDirectory(File dir) throws IOException {
        // A regular file sitting at the directory's path passes the first check and is rejected by
        // the second.
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法创建分享目录");
        if (!dir.isDirectory()) throw new IOException("分享目录不可用");
    }

    static void cleanShareDirectory(File dir, File current, long now) {
        // 删除超过一天的旧文件；超过十分钟未动的其他文件只保留最新的几个。
        final File[] expired = dir.listFiles(file -> file.isFile() && !file.equals(current)
                && !file.getName().contains(".partial-"));
        // listFiles returns null when the directory cannot be read, and then nothing is pruned.
        // Both passes leave out the current file and in-progress temporaries.
        if (expired != null) {
            for (File file : expired) {
                if (now - file.lastModified() > EXPIRE_AFTER_MS && !file.delete()) {
                    Log.w(TAG, "无法清理过期分享文件 " + file.getName());
                }
            }
            // This second listing runs after the expiry deletions, so it sees only the survivors
            // idle for more than ten minutes. Example: eight such files are sorted newest first,
            // indexes 0 to 4 are kept and the three oldest are deleted. Five or fewer are all
            // kept.
            final File[] inactive = dir.listFiles(file -> file.isFile() && !file.equals(current)
                    && !file.getName().contains(".partial-")
                    && now - file.lastModified() > TRIM_AFTER_MS);
            if (inactive != null && inactive.length > KEEP_STALE_FILES) {
                Arrays.sort(inactive, (left, right) ->
                        Long.compare(right.lastModified(), left.lastModified()));
                for (int i = KEEP_STALE_FILES; i < inactive.length; i++) {
                    if (!inactive[i].delete()) {
                        Log.w(TAG, "无法清理超额分享文件 " + inactive[i].getName());
                    }
                }
            }
        }
    }

    private static File write(File dir, byte[] bytes, String name) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法创建缓存目录");
        final File file = new File(dir, name);
        // Unlike share files, clipboard images go straight to their final name, with no temporary
        // file and no sync. An existing file with that name is overwritten.
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
        return file;
    }

    private static void trimDirectory(File dir, int keep) {
        final File[] files = dir.listFiles();
        // Example: ten files with keep 8 are sorted oldest first and the two oldest are deleted.
        // Delete failures are ignored.
        if (files == null || files.length <= keep) return;
        Arrays.sort(files, (left, right) ->
                Long.compare(left.lastModified(), right.lastModified()));
        for (int i = 0; i < files.length - keep; i++) files[i].delete();
    }

    private static Uri uriFor(Context context, String dir, String name) {
        // The authority is the package name plus .share. fileFor later reads the path part as
        // relative to the cache directory.
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX
                + "/" + dir + "/" + name.replace("%", "%25").replace("#", "%23"));
    }

    private static String sanitize(String name) {
        // Slashes, backslashes and the characters :*?"<>| become underscores, and surrounding
        // whitespace is trimmed.
        String safe = name == null ? "" : name.replaceAll("[/\\\\:*?\"<>|]", "_").trim();
        // An empty result, a bare dot or a double dot is replaced by a timestamped name, so the
        // name can never point at the directory itself or its parent.
        if (safe.isEmpty() || ".".equals(safe) || "..".equals(safe)) {
            safe = "elvozo-media-" + System.currentTimeMillis();
        }
        // A name over 120 characters is cut while keeping an extension of up to 12 characters, dot
        // included. Example: a 150-character name ending .pdf keeps its first 116 characters plus
        // .pdf, 120 in all. A dot at index 0 does not count as an extension.
        if (safe.length() > 120) {
            final int dot = safe.lastIndexOf('.');
            final String extension = dot > 0 && safe.length() - dot <= 12
                    ? safe.substring(dot) : "";
            safe = safe.substring(0, 120 - extension.length()) + extension;
        }
        return safe;
    }

    private File fileFor(Uri uri) {
        final String path = uri.getPath();
        if (path == null) return null;
        final File root = getContext().getCacheDir();
        // The URI path starts with a slash and is resolved against the cache directory. For
        // example, /share/a.pdf maps to cache/share/a.pdf.
        final File file = new File(root, path);
        try {
            // Canonicalizing resolves .. segments and symbolic links before the containment check.
            final String canonical = file.getCanonicalPath();
            final String prefix = root.getCanonicalPath() + File.separator;
            // The file must lie under the cache root but not directly in it. For cache/share/a.pdf
            // the last separator comes after share, so it passes; for cache/a.pdf the last
            // separator sits at the end of the prefix, so it is rejected. The method returns the
            // file as built, not its canonical form.
            return canonical.startsWith(prefix)
                    && canonical.lastIndexOf(File.separatorChar) != prefix.length() - 1
                    ? file : null;
        } catch (IOException ignored) {
            // A path that cannot be canonicalized is treated as not found.
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final File file = fileFor(uri);
        if (file == null || !file.isFile()) throw new FileNotFoundException("文件不存在");
        // Only regular files are served, and always read-only whatever mode was requested.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final File file = fileFor(uri);
        if (file == null || !file.isFile()) return null;
        final MatrixCursor cursor = new MatrixCursor(QUERY_COLUMNS);
        // Returns one row with the name and byte size in QUERY_COLUMNS order; the requested
        // projection is ignored.
        cursor.newRow().add(file.getName()).add(file.length());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        final String name = uri.getLastPathSegment();
        // The type comes from the text after the last dot, looked up in lower case. A missing,
        // empty or non-alphanumeric extension, or one that MimeTypeMap does not know, falls back
        // to application/octet-stream. Example: report.PDF looks up pdf.
        if (name == null || name.lastIndexOf('.') < 0) return "application/octet-stream";
        final String extension = name.substring(name.lastIndexOf('.') + 1);
        if (!extension.matches("[A-Za-z0-9]+")) return "application/octet-stream";
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the provider are not supported: insert returns null, and delete and
        // update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
