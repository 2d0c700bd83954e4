/*
 * Skips straight to the conversation list when AuthStore already holds a non-blank token.
 * Otherwise it builds an edge-to-edge root that holds LoginOverlayController's view and captures
 * referral sources from the launch intent and from new intents. Social-login intents, activity
 * results and back presses go to the controller first. A session accepted from the controller is
 * saved, ChatGraph is refreshed, and control passes to chat.
 */
package com.elvozo.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elvozo.app.chat.ChatGraph;
import com.elvozo.app.chat.net.AuthStore;
import com.elvozo.app.chat.ui.ConversationListActivity;
import com.elvozo.app.theme.AppTheme;

/** Native-only session entry and post-login handoff; contains no WebView code. */
public final class NativeLoginActivity extends Activity implements NativeLoginHost {
    /**
     * Stays null when onCreate hands off at once, which is why every callback checks it.
     */
    private LoginOverlayController login;
    /**
     * Set by openChat, so a second session that arrives before finish() takes effect is ignored.
     */
    private boolean handingOff;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (AuthStore.INSTANCE.token()!=null&&!AuthStore.INSTANCE.token().isBlank()) {
            openChat();
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
        FrameLayout root=new FrameLayout(this);
        root.setBackgroundColor(AppTheme.colors(this).getPage());
        // Pads the root by the system bars and cutout, with the bottom using the larger of the bar
        // and keyboard heights so content stays above the IME. Consuming the insets stops them
        // reaching the children.
        ViewCompat.setOnApplyWindowInsetsListener(root,(view,insets)->{
            Insets bars=insets.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout());
            Insets ime=insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left,bars.top,bars.right,Math.max(bars.bottom,ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        login=new LoginOverlayController(this,this::acceptSession);
        root.addView(login.view(),new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root); login.setVisible(true); login.showSessionNotice();
        // Runs after the controller exists, so a captured referral refreshes the shown source and
        // opens registration at once.
        captureSource(getIntent());
        // A pending invite or a restored registration screen reopens registration.
        if(PendingReferral.token(this)!=null||PendingReferral.storeInviteCode(this)!=null||(saved!=null&&saved.getBoolean("registration",false))) login.openRegisterMode();
        login.handleSocialLoginIntent(getIntent());
        // Forces an insets pass so the padding listener runs for the first layout.
        ViewCompat.requestApplyInsets(root);
        LoginDiagnostics.INSTANCE.record("login:host native-only");
    }

    private void acceptSession(String token,long userId,String displayName,String message,String lotteryVersion) {
        // Returns early when the activity is finishing or already handing off, or for a blank
        // token or a userId of 0 or less.
        if(isFinishing()||isDestroyed()||handingOff||token==null||token.isBlank()||userId<=0) return;
        long revision=AuthStore.INSTANCE.identityRevision();
        // Passes the revision read just before this call. If the store does not accept the save,
        // nothing more happens and the login UI stays on screen.
        if(!AuthStore.INSTANCE.saveIfCurrent(getApplicationContext(),token,userId,displayName,lotteryVersion,revision).getAccepted()) return;
        // ensure comes before any use of ChatGraph.INSTANCE so the graph exists when it is told
        // about the new token.
        ChatGraph.ensure(getApplicationContext()); ChatGraph.INSTANCE.onTokenUpdated();
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show(); openChat();
    }

    private void openChat(){
        handingOff=true;
        // Clearing the task removes this activity and everything beneath it, so pressing back in
        // the chat list cannot return to login.
        startActivity(new Intent(this,ConversationListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void captureSource(Intent intent){
        try {
            if(PendingReferral.capture(this,intent)&&login!=null) { login.refreshReferralSource(); login.openRegisterMode(); }
        } catch(IllegalArgumentException e) { Toast.makeText(this,"推广链接格式无效，请核对链接",Toast.LENGTH_LONG).show(); if(login!=null)login.refreshReferralSource(); }
    }

    @Override public boolean isLoginLayerVisible(){return login!=null&&login.isVisible();}
    @Override public void showNativeLogin(boolean visible){ runOnUiThread(()->{ if(login!=null&&!isFinishing())login.setVisible(visible); }); }
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);captureSource(intent);if(login!=null)login.handleSocialLoginIntent(intent);}
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ if(login!=null&&login.onActivityResult(requestCode,resultCode,data)) return; super.onActivityResult(requestCode,resultCode,data);}
    @Override protected void onResume(){super.onResume();ChatGraph.onActivityResumed();LoginDiagnostics.INSTANCE.record("activity:resume native-login");}
    @Override protected void onPause(){ChatGraph.onActivityPaused();super.onPause();}
    @Override public void onWindowFocusChanged(boolean hasFocus){ super.onWindowFocusChanged(hasFocus); LoginDiagnostics.INSTANCE.record("win:focus "+hasFocus+" native-login"); }
    /**
     * Saved under the key that onCreate reads to reopen registration after the activity is
     * recreated.
     */
    @Override protected void onSaveInstanceState(Bundle out){ if(login!=null)out.putBoolean("registration",login.isRegistrationVisible()); super.onSaveInstanceState(out); }
    @Override public void onBackPressed(){ if(login!=null&&login.handleBack())return; super.onBackPressed(); }
    @Override protected void onDestroy(){ if(login!=null)login.dispose(); super.onDestroy(); }
}
