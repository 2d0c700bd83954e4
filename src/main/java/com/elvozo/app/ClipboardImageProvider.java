/*
 * Exposes read-only files from three fixed subdirectories of the app cache (clipboard, updates and
 * shared) through content URIs. The first path segment names the directory and the last segment
 * names the file. Every entry point goes through resolve, so openFile, query and getType share one
 * naming rule. Inserts are refused and deletes or updates change nothing.
 */
package com.elvozo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ClipboardImageProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored, so callers always get a read-only descriptor. A URI that
        // fails resolve surfaces as FileNotFoundException.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File file = resolve(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            });
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException unavailable) {
            // An unknown or rejected URI reaches the caller as a null cursor, not an empty one.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only the directory decides the APK type. Elsewhere the lower-cased name picks mp4 or
        // gif, and anything else, including a name with no extension, is reported as PNG. Example:
        // shared/a.GIF gives image/gif.
        if (safeSegment(uri, 0).equals("updates")) return "application/vnd.android.package-archive";
        String name = uri.getLastPathSegment();
        if (name != null && name.toLowerCase().endsWith(".mp4")) return "video/mp4";
        if (name != null && name.toLowerCase().endsWith(".gif")) return "image/gif";
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        String file = uri.getLastPathSegment();
        // The name must be non-empty and use only ASCII letters, digits, dot, underscore and
        // hyphen, so a name with a space or non-ASCII letters is rejected.
        if (file == null || !file.matches("[A-Za-z0-9._-]+")) {
            throw new FileNotFoundException("Invalid file");
        }
        // Only the first segment selects the directory; any segments between it and the last one
        // are never consulted.
        String directory = safeSegment(uri, 0);
        if (!"clipboard".equals(directory)
                && !"updates".equals(directory)
                && !"shared".equals(directory)) {
            throw new FileNotFoundException("Invalid directory");
        }
        File root = new File(getContext().getCacheDir(), directory);
        File out = new File(root, file);
        // A missing file, or a directory with that name, is reported the same way as an invalid
        // URI.
        if (!out.isFile()) throw new FileNotFoundException("File not found");
        return out;
    }

    private String safeSegment(Uri uri, int index) {
        // Returns an empty string instead of throwing when the path is too short, so getType on a
        // bare authority URI falls through to the extension checks.
        return uri.getPathSegments().size() > index ? uri.getPathSegments().get(index) : "";
    }
}
