/*
 * Sends the launch to the conversation list when a non-blank auth token is stored, and to native
 * login otherwise. When signed in, it passes the remembered operating identity along.
 */
package com.elvozo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvozo.app.chat.net.AuthStore;
import com.elvozo.app.chat.net.OperatingIdentity;
import com.elvozo.app.chat.ui.ConversationListActivity;
import com.elvozo.app.login.NativeLoginActivity;

/** 空白 Launcher：按登录状态进入。 */
public final class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean authenticated = AuthStore.INSTANCE.token() != null
                && !AuthStore.INSTANCE.token().trim().isEmpty();
        final Class<?> home = authenticated
                ? ConversationListActivity.class : NativeLoginActivity.class;
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking
        // another one.
        Intent intent = new Intent(this, home)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (authenticated) intent.putExtra("operating_identity_id",
                OperatingIdentity.INSTANCE.rememberedSelection(this));
        startActivity(intent);
        // Zero animations around both startActivity and finish make the hand-off invisible. finish
        // removes this activity from the back stack.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }
}
