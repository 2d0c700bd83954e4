/*
 * A pure check that allows web content only when all six flags agree. The host must support the
 * feature and have it ready, chat must not be handed off, the activity must not be finishing, the
 * user must be authenticated and the login layer must be hidden.
 */
package com.elvozo.app.login;

/** Decides whether web content may be shown. */
public final class NativeWebContentPolicy {
    private NativeWebContentPolicy() {}

    public static boolean canShow(
            boolean nativeWebFeatureHost,
            boolean nativeWebFeatureReady,
            boolean nativeChatHandedOff,
            boolean activityFinishing,
            boolean authenticated,
            boolean nativeLoginVisible) {
        return nativeWebFeatureHost
                && nativeWebFeatureReady
                && !nativeChatHandedOff
                && !activityFinishing
                && authenticated
                && !nativeLoginVisible;
    }
}
