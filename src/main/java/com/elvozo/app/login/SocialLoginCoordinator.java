/*
 * Runs WeChat and QQ authorization for the login screen. Each start first asks for the social-login
 * consent (SocialLoginConsent); declining counts as a cancel. WeChat goes through the WeChat
 * OpenSDK: a SendAuth request opens WeChat, whose answer comes back as an intent to
 * com.elvozo.app.wxapi.WXEntryActivity (a manifest alias of NativeLoginActivity) and reaches
 * handleIntent. QQ goes through the QQ SDK's login, whose answer comes back in onActivityResult.
 * Every outcome is reported through the Listener: the WeChat code or QQ access token on success,
 * onCancelled or onError otherwise.
 */
package com.elvozo.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.elvozo.app.BuildConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/** WeChat and QQ authorization, reported to one listener. */
public final class SocialLoginCoordinator {
    /** Provider keys are "wechat" and "qq", as LoginOverlayController names them. */
    public interface Listener {
        void onAuthorizationStarted(String provider);
        void onWechatCode(String code);
        void onQqAccessToken(String accessToken);
        void onCancelled(String provider);
        void onError(String message);
    }

    private final Activity activity;
    private final Listener listener;
    private IWXAPI wechat;

    private final IWXAPIEventHandler wechatHandler = new IWXAPIEventHandler() {
        @Override public void onReq(BaseReq request) {}

        @Override public void onResp(BaseResp response) {
            if (!(response instanceof SendAuth.Resp)) return;
            String code = ((SendAuth.Resp) response).code;
            if (response.errCode == BaseResp.ErrCode.ERR_OK && code != null && !code.isBlank()) listener.onWechatCode(code);
            else if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) listener.onCancelled("wechat");
            else if (response.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) listener.onError("微信授权已被拒绝");
            else listener.onError(response.errStr == null || response.errStr.isBlank() ? "微信授权失败（" + response.errCode + "）" : response.errStr);
        }
    };

    private final IUiListener qqListener = new IUiListener() {
        @Override public void onComplete(Object response) {
            String token = response instanceof JSONObject ? ((JSONObject) response).optString("access_token", "") : "";
            if (token.isBlank()) listener.onError("QQ授权结果缺少登录凭证");
            else listener.onQqAccessToken(token);
        }

        @Override public void onError(UiError error) {
            listener.onError(error == null || error.errorMessage == null ? "QQ授权失败" : error.errorMessage);
        }

        @Override public void onCancel() { listener.onCancelled("qq"); }

        @Override public void onWarning(int code) { listener.onError("QQ授权环境异常（" + code + "）"); }
    };

    public SocialLoginCoordinator(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startWechat() {
        SocialLoginConsent.ensure(activity, this::authorizeWechat, () -> listener.onCancelled("wechat"));
    }

    public void startQq() {
        SocialLoginConsent.ensure(activity, this::authorizeQq, () -> listener.onCancelled("qq"));
    }

    /**
     * Returns true when the intent carried WeChat's answer, which then goes to the listener. The
     * SDK is asked only once this screen has started a WeChat authorization, so no SDK runs before
     * the user agreed to the social-login consent.
     */
    public boolean handleIntent(Intent intent) {
        return intent != null && wechat != null && wechat.handleIntent(intent, wechatHandler);
    }

    /** Returns true when the result was QQ's login answer. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }

    private void authorizeWechat() {
        IWXAPI api = wechat();
        if (!api.isWXAppInstalled()) {
            listener.onError("未安装微信，请安装微信后重试，或使用手机号登录");
            return;
        }
        if (!api.registerApp(BuildConfig.WECHAT_MOBILE_APP_ID)) {
            listener.onError("微信登录注册失败，请稍后重试");
            return;
        }
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = "elvozo_login";
        listener.onAuthorizationStarted("wechat");
        if (!api.sendReq(request)) listener.onError("未能打开微信，请稍后重试");
    }

    private void authorizeQq() {
        // Called only after the user agreed to the social-login consent.
        Tencent.setIsPermissionGranted(true, Build.MODEL);
        Tencent tencent = Tencent.createInstance(BuildConfig.QQ_MOBILE_APP_ID, activity.getApplicationContext(), activity.getPackageName() + ".fileprovider");
        if (tencent == null) {
            listener.onError("QQ登录初始化失败");
            return;
        }
        listener.onAuthorizationStarted("qq");
        tencent.login(activity, "get_simple_userinfo", qqListener);
    }

    private IWXAPI wechat() {
        if (wechat == null) wechat = WXAPIFactory.createWXAPI(activity.getApplicationContext(), BuildConfig.WECHAT_MOBILE_APP_ID, true);
        return wechat;
    }
}
