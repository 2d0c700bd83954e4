/*
 * Puts one or more image content URIs on the system clipboard and then offers to share them. copy
 * first checks that every URI is a decodable image. copyVerified then writes the clip and reads it
 * back. copyAndOffer shows a dialog on the main thread whose buttons build intents through
 * shareIntent. clip builds the same multi-item ClipData for both the clipboard and the share
 * intents.
 */
package com.elvozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ImageClipboard {
    private ImageClipboard() {}

    public static void copy(Context context, List<Uri> uris, String label) throws IOException {
        // An empty list is rejected here, which also keeps clip from reading index 0 of an empty
        // list later. Validation is all-or-nothing: one bad URI aborts before the clipboard is
        // changed.
        if (uris.isEmpty()) throw new IOException("没有可复制的图片");
        for (Uri uri : uris) {
            String mime = context.getContentResolver().getType(uri);
            if (mime == null || !mime.startsWith("image/")) {
                throw new IOException("图片类型无效");
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is decoded, so no pixel memory is allocated. A stream that is not an
            // image leaves non-positive dimensions, which the check below catches.
            bounds.inJustDecodeBounds = true;
            try (java.io.InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("图片文件无法读取");
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("图片文件无法解码");
            }
        }
        copyVerified(context, uris, label);
    }

    /** 写入系统剪贴板后回读，确认每个 Uri 都已被接受。 */
    static void copyVerified(Context context, List<Uri> uris, String label) throws IOException {
        // Callers must pass a non-empty list, because clip reads the first URI unconditionally.
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        if (clipboard == null) throw new IOException("系统剪贴板不可用");
        clipboard.setPrimaryClip(clip(context, uris, label));
        // Reading the clip back catches a clipboard that dropped or truncated it. The item count
        // must equal the list size, and each URI must match in the same order.
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() != uris.size()) {
            throw new IOException("系统未接受完整的文件剪贴板");
        }
        for (int i = 0; i < uris.size(); i++) {
            if (!uris.get(i).equals(clip.getItemAt(i).getUri())) {
                throw new IOException("文件剪贴板回读校验失败");
            }
        }
    }

    public static void copyAndOffer(Activity activity, Uri uri, String label) throws IOException {
        copyAndOffer(activity, java.util.Collections.singletonList(uri), label);
    }

    public static void copyAndOffer(Activity activity, List<Uri> uris, String label) throws IOException {
        // The copy gives the posted dialog a snapshot it can keep using, and it is the ArrayList
        // type that shareIntent needs.
        final ArrayList<Uri> images = new ArrayList<>(uris);
        // copy runs on the calling thread, and its IOException escapes before any dialog is
        // posted.
        copy(activity, images, label);
        // Posting to the main looper lets this method be called from a worker thread. The check
        // inside skips the dialog if the activity went away in the meantime.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            new AlertDialog.Builder(activity)
                    .setTitle(label + "已复制")
                    .setMessage("共" + images.size() + "张图片。"
                            + "发到微信请点“发微信”，选择联系人后发送。也可在支持图片粘贴的应用中直接粘贴。")
                    .setPositiveButton("发微信", (dialog, which) -> {
                        // Besides the intent's own grant flag, read access is granted directly to
                        // the com.tencent.mm package for every URI before the activity starts. Any
                        // failure, including that package being absent, becomes a toast instead of
                        // an exception.
                        try {
                            Intent intent = shareIntent(activity, images, label, true);
                            for (Uri uri : images) {
                                activity.grantUriPermission("com.tencent.mm", uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            activity.startActivity(intent);
                        } catch (Exception weChatUnavailable) {
                            Toast.makeText(activity,
                                    "打开微信失败：" + weChatUnavailable.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNeutralButton("其他应用", (dialog, which) -> activity.startActivity(
                            Intent.createChooser(shareIntent(activity, images, label, false),
                                    "分享" + label)))
                    .setNegativeButton("完成", null)
                    .show();
        });
    }

    public static Intent shareIntent(Context context, ArrayList<Uri> uris, String label,
                                      boolean weChatOnly) {
        if (uris.isEmpty()) throw new IllegalArgumentException("没有可分享的图片");
        String mime = context.getContentResolver().getType(uris.get(0));
        for (int i = 1; mime != null && i < uris.size(); i++) {
            if (!mime.equals(context.getContentResolver().getType(uris.get(i)))) mime = null;
        }
        final Intent intent = new Intent(uris.size() == 1
                ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType(mime == null ? "image/*" : mime)
                .putExtra(Intent.EXTRA_TITLE, label)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries all the URIs so that the read-grant flag covers each one.
        // EXTRA_STREAM holds the single URI or the whole list, matching the action chosen above.
        intent.setClipData(clip(context, uris, label));
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Limiting the intent to that package makes startActivity fail when the package is not
        // installed.
        if (weChatOnly) intent.setPackage("com.tencent.mm");
        return intent;
    }

    private static ClipData clip(Context context, List<Uri> uris, String label) {
        // newUri uses the resolver to describe the first item. Later items are appended in list
        // order, which is the order copyVerified checks.
        final ClipData clip = ClipData.newUri(context.getContentResolver(), label, uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        return clip;
    }
}
