/*
 * Implemented by NativeLoginActivity, which applies showNativeLogin on the UI thread.
 */
package com.elvozo.app.login;

/** Lets the login UI query and toggle the host's login layer. */
public interface NativeLoginHost {
    boolean isLoginLayerVisible();
    void showNativeLogin(boolean visible);
}
