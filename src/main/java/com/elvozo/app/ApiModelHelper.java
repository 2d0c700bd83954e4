/*
 * Each static method forwards one framework call unchanged. The calls start a playback or
 * keep-alive service in the foreground with an explicit service type, set a window's
 * display-cutout mode, and fetch the chat screen's back-invocation dispatcher. None of them checks
 * the API level itself, and the private constructor prevents instances.
 */
package com.elvozo.app;

import android.app.Notification;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import com.elvozo.app.chat.audio.ChatPlaybackService;
import com.elvozo.app.chat.service.ChatKeepAliveService;
import com.elvozo.app.chat.ui.ChatActivity;

/** Wraps framework calls that exist only on newer API levels. */
public final class ApiModelHelper {
    public static void startForeground(ChatPlaybackService service, int id,
                                 Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void startForeground(ChatKeepAliveService service, int id,
                                 Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(
            ChatActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    private ApiModelHelper() {}
}
