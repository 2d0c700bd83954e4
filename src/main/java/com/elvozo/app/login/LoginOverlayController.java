/*
 * Runs the login overlay, a screen built entirely in code that offers password login, password
 * reset by SMS code, phone registration and a phone-binding step after social authorization. Every
 * form posts through AuthApiClient. Each async callback checks that the activity is still alive,
 * that the AuthStore identity is unchanged and, where it applies, that the PendingReferral token
 * is the same one captured when the request started. Only then does it pass the session to
 * Listener.onSession. The shared `busy` flag and the pending-authorization flag gate repeat
 * submissions and drive button states. A per-phone expiry kept in SharedPreferences throttles
 * registration SMS requests across restarts.
 */
package com.elvozo.app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvozo.app.R;
import com.elvozo.app.chat.net.AuthStore;
import com.elvozo.app.chat.net.SessionRevocationNotice;
import com.elvozo.app.chat.push.OppoPushRegistration;
import com.elvozo.app.chat.ui.ChatPermissions;
import com.elvozo.app.chat.ui.NativeAboutActivity;
import com.elvozo.app.chat.ui.NativeAppUpdateActivity;
import com.elvozo.app.chat.ui.NativeRestrictedAppealActivity;
import com.elvozo.app.chat.ui.NativeRestrictedGovernanceActivity;
import com.elvozo.app.nativeapp.NativeFormErrors;
import com.elvozo.app.theme.AppPalette;
import com.elvozo.app.theme.AppTheme;

import java.util.Objects;

import kotlin.Unit;

import org.json.JSONObject;

public final class LoginOverlayController {
    /**
     * SharedPreferences file holding one expiry timestamp (epoch milliseconds) per phone under
     * keys built by registrationSmsCooldownKey. Renaming it drops every stored cooldown, so the
     * registration code button would become usable again at once for numbers that were still
     * waiting.
     */
    private static final String SMS_COOLDOWN_PREFS = "elvozo_sms_cooldown_v1";

    /**
     * 600,000 ms is 10 minutes, the same span the status texts promise the code stays valid.
     * startRegistrationSmsCooldown adds it to the current wall-clock time, so one successful send
     * locks that phone's registration button for ten minutes.
     */
    private static final long SMS_VALIDITY_MS = 600_000L;
    /**
     * Once setSocialAuthorizationPending(true) posts socialAuthorizationTimeout, the pending
     * authorization is abandoned if no coordinator callback arrives within 30 seconds.
     */
    private static final long SOCIAL_AUTHORIZATION_TIMEOUT_MS = 30_000L;
    /**
     * onHostResume ignores resumes that arrive less than 1.2 s after authorization started. A
     * pause/resume that happens while the external flow is still launching then does not cancel
     * the pending authorization.
     */
    private static final long SOCIAL_AUTHORIZATION_RESUME_GRACE_MS = 1_200L;

    /**
     * Single exit for every successful path: password login, SMS reset, registration and both
     * social paths. Callers deliver it only after checking for a non-empty token and a user id
     * above zero. lotteryVersion falls back to "unknown" when the response omits it.
     */
    public interface Listener {
        void onSession(String token, long userId, String displayName, String toast, String lotteryVersion);
    }

    private final Activity activity;

    private final Listener listener;
    private final AuthApiClient api;
    private final SocialLoginCoordinator socialLogin;
    private final ScrollView root;
    private final LinearLayout loginForm;
    private final LinearLayout registerForm;
    private final TextView registerToggle;
    private final LinearLayout smsLoginForm;
    private final TextView smsLoginToggle;
    private final EditText usernameInput;
    private final EditText passwordInput;
    private final EditText phoneInput;
    private final EditText displayNameInput;
    private final EditText codeInput;
    private final TextView smsCodeButton;
    private final EditText registerPasswordInput;
    private final EditText storeInviteInput;
    private final CheckBox ageConfirmedBox;
    /**
     * Not final because buildViews assigns it while the constructor is running. submitRegister's
     * callback dereferences it, which relies on buildViews having always created the push
     * checkbox.
     */
    private CheckBox pushConsentBox;
    /**
     * After construction this refers to the same CheckBox as ageConfirmedBox, so the register
     * call's age and terms flags both come from the one agreement box.
     */
    private final CheckBox termsAcceptedBox;
    private final TextView statusText;
    private final Button loginButton;
    private final Button registerButton;
    private final Button smsLoginButton;
    private final ImageButton wechatButton;
    private final ImageButton qqButton;
    private final Button socialSubmitButton;
    private final EditText socialPhoneInput;
    private final EditText socialCodeInput;
    private final TextView socialCodeButton;
    private final EditText socialStoreInviteInput;
    private final TextView socialReferralSource;
    private final CheckBox socialAgeConfirmedBox;
    private final CheckBox socialTermsAcceptedBox;
    private final TextView referralSource;
    private final NativeFormErrors formErrors;
    /**
     * True while a login, reset, registration, social exchange or binding request is in flight.
     * setBusy is the only writer, so reading it alone tells whether submit handlers should refuse
     * new work.
     */
    private boolean busy=false;
    private boolean registrationSmsSending = false;

    /**
     * These header and link views are assigned inside buildViews rather than looked up by id. They
     * are null-checked before use, and showSocialBinding and setVisible toggle them together.
     */
    private TextView loginAppealLink;
    private TextView governanceAppealLink;
    private TextView headerTitle;
    private TextView headerSubtitle;
    /**
     * socialTicket, socialProvider and socialReferralToken are set only when a social exchange
     * answers "phone-required". submitSocialBinding consumes them. clearSocialBindingState and
     * setVisible(true) null them, so a stale ticket cannot outlive the binding form.
     */
    private String socialTicket;
    private String socialProvider;
    private String socialReferralToken;
    private LinearLayout socialBindingForm;
    private TextView socialBindingTitle;
    private TextView socialBindingSubtitle;

    /**
     * Set between onAuthorizationStarted and the provider's result, cancel or error. While true,
     * the social buttons stay disabled and onHostResume may time the attempt out.
     * socialAuthorizationStartedAt uses elapsedRealtime, so wall-clock changes do not affect the
     * grace check.
     */
    private boolean socialAuthorizationPending = false;
    private long socialAuthorizationStartedAt = 0L;
    /**
     * Bound to the main looper so the countdown tick touches views on the UI thread.
     */
    private final Handler smsHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so removeCallbacks can match the exact Runnable instance. Without that,
     * refreshRegistrationSmsButton would stack several ticks each time it reschedules.
     */
    private final Runnable registerSmsCooldownTick = this::refreshRegistrationSmsButton;
    /**
     * Re-checks the pending flag because a result may have arrived in the same loop turn. When it
     * fires for real it releases busy and re-enables the social buttons as well as showing the
     * timeout message.
     */
    private final Runnable socialAuthorizationTimeout = () -> {
        if (!socialAuthorizationPending) return;
        socialAuthorizationPending = false;
        setBusy(false);
        setStatus("授权超时，请重试");
        updateSocialButtonState();
    };

    /**
     * Order matters here. buildViews must run first because every findViewById below reads ids
     * that buildViews assigns. formErrors and socialLogin are created after the lookups because
     * they take those widgets. refreshReferralSource runs last, when every field it touches
     * exists.
     */
    public LoginOverlayController(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        api = new AuthApiClient(activity);
        root = buildViews();
        loginForm = root.findViewById(R.id.login_login_form);
        registerForm = root.findViewById(R.id.login_register_form);
        socialBindingForm = root.findViewById(R.id.login_social_binding_form);
        registerToggle = root.findViewById(R.id.login_register_toggle);
        smsLoginForm = root.findViewById(R.id.login_sms_form);
        smsLoginToggle = root.findViewById(R.id.login_sms_toggle);
        usernameInput = root.findViewById(R.id.login_username);
        passwordInput = root.findViewById(R.id.login_password);
        phoneInput = root.findViewById(R.id.login_register_phone);
        displayNameInput = root.findViewById(R.id.login_display_name);
        codeInput = root.findViewById(R.id.login_register_code);
        smsCodeButton = root.findViewById(R.id.login_register_code_button);
        registerPasswordInput = root.findViewById(R.id.login_register_password);
        storeInviteInput = root.findViewById(R.id.login_store_invite);
        ageConfirmedBox = root.findViewById(R.id.login_age_confirmed);
        // The register form has a single agreement checkbox, so the terms field simply reuses the
        // age box instead of a separate view.
        termsAcceptedBox = ageConfirmedBox;
        statusText = root.findViewById(R.id.login_status);
        loginButton = root.findViewById(R.id.login_login_button);
        registerButton = root.findViewById(R.id.login_register_button);
        smsLoginButton = root.findViewById(R.id.login_sms_login_button);
        wechatButton = root.findViewById(R.id.login_wechat_button);
        qqButton = root.findViewById(R.id.login_qq_button);
        socialSubmitButton = root.findViewById(R.id.login_social_submit);
        socialPhoneInput = root.findViewById(R.id.login_social_phone);
        socialCodeInput = root.findViewById(R.id.login_social_code);
        socialCodeButton = root.findViewById(R.id.login_social_code_button);
        socialStoreInviteInput = root.findViewById(R.id.login_social_store_invite);
        socialReferralSource = root.findViewById(R.id.login_social_referral_source);
        socialAgeConfirmedBox = root.findViewById(R.id.login_social_age_confirmed);
        socialTermsAcceptedBox = root.findViewById(R.id.login_social_terms_accepted);
        referralSource = root.findViewById(R.id.login_referral_source);
        // The cooldown is stored per phone number, so every edit re-evaluates the button. Typing a
        // number with no stored expiry re-enables "获取验证码", while returning to a locked number
        // shows its remaining countdown again.
        phoneInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { refreshRegistrationSmsButton(); }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });
        // The window is passed as a supplier rather than a value. bind registers every input and
        // checkbox that submit handlers may later mark with errors, including the SMS-form fields
        // that the constructor keeps no fields for.
        formErrors = new NativeFormErrors(activity::getWindow);
        formErrors.bind(
                usernameInput,
                passwordInput,
                phoneInput,
                displayNameInput,
                codeInput,
                registerPasswordInput,
                termsAcceptedBox,
                smsLoginForm.findViewById(R.id.login_sms_phone),
                smsLoginForm.findViewById(R.id.login_sms_code),
                socialPhoneInput,
                socialCodeInput,
                socialStoreInviteInput,
                socialAgeConfirmedBox,
                socialTermsAcceptedBox
        );
        // Each coordinator callback first calls setSocialAuthorizationPending(false), which
        // cancels the 30 s timeout. Success callbacks then hand the wechat code or qq access token
        // to exchangeSocial. Cancel and error callbacks also clear busy so the user can retry.
        socialLogin = new SocialLoginCoordinator(activity, new SocialLoginCoordinator.Listener() {
            @Override public void onAuthorizationStarted(String provider) {
                setSocialAuthorizationPending(true);
                setStatus("正在准备" + providerName(provider) + "授权…");
            }

            @Override public void onWechatCode(String code) {
                setSocialAuthorizationPending(false);
                exchangeSocial("wechat", code);
            }

            @Override public void onQqAccessToken(String accessToken) {
                setSocialAuthorizationPending(false);
                exchangeSocial("qq", accessToken);
            }

            @Override public void onCancelled(String provider) {
                setSocialAuthorizationPending(false);
                setBusy(false);
                setStatus("已取消" + providerName(provider) + "授权");
            }

            @Override public void onError(String message) {
                setSocialAuthorizationPending(false);
                setBusy(false);
                setStatus(message);
            }
        });
        refreshReferralSource();
    }

    /**
     * Returns the root ScrollView, which the host must attach. Visibility is controlled only
     * through setVisible.
     */
    public View view() { return root; }

    /**
     * Forwards activity results to the social coordinator and returns its answer, so the host
     * knows whether the result was consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return socialLogin.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Forwards an incoming Intent to the coordinator, which decides whether it carries a social
     * login callback.
     */
    public boolean handleSocialLoginIntent(Intent intent) { return socialLogin.handleIntent(intent); }

    /**
     * When the host resumes while authorization is still pending and the grace period has passed,
     * the attempt is cancelled 600 ms later unless a callback clears it first. Example: started at
     * 10,000 ms, a resume at 10,800 ms gives 800 < 1,200 and is ignored; a resume at 12,000 ms
     * schedules the check for 12,600 ms.
     */
    public void onHostResume() {
        if (!socialAuthorizationPending) return;
        if (SystemClock.elapsedRealtime() - socialAuthorizationStartedAt < SOCIAL_AUTHORIZATION_RESUME_GRACE_MS) return;
        root.postDelayed(() -> {
            if (!socialAuthorizationPending) return;
            setSocialAuthorizationPending(false);
            setBusy(false);
            setStatus("授权未完成，请重试");
        }, 600L);
    }

    /**
     * Syncs the register form with PendingReferral and has three outcomes. With no token and no
     * error, the manual invite field shows and is prefilled with any stored store invite code.
     * With an error, the error text is shown. With a token, a server preview labels the source. In
     * the last two cases the source line is tappable to remove it.
     */
    public void refreshReferralSource() {
        activity.runOnUiThread(() -> {
            String token = PendingReferral.token(activity);
            String error = PendingReferral.error(activity);
            String inviteCode = PendingReferral.storeInviteCode(activity);
            ((View) storeInviteInput.getParent()).setVisibility(token == null && error == null ? View.VISIBLE : View.GONE);
            referralSource.setVisibility(token == null && error == null ? View.GONE : View.VISIBLE);
            if (token == null && error == null) {
                // The field is rewritten only when the stored code differs from what is already
                // there. Refreshing therefore leaves identical text untouched instead of resetting
                // it.
                if (inviteCode != null && !inviteCode.equals(storeInviteInput.getText().toString().trim()))
                    storeInviteInput.setText(inviteCode);
                return;
            }
            // Clears any typed invite code. submitRegister already sends an empty invite whenever
            // a token exists, and this keeps stale text from reappearing once the referral is
            // removed.
            storeInviteInput.setText("");
            referralSource.setText("已识别推广链接，正在核验服务身份…（点击可移除此来源）");
            // Tapping the source line opens a confirmation dialog. Confirming clears
            // PendingReferral and calls this method again, which falls into the no-token branch
            // and shows the manual invite field.
            referralSource.setOnClickListener(v -> new android.app.AlertDialog.Builder(activity)
                    .setTitle("移除推广来源")
                    .setMessage("移除后将不再按此链接注册。确定移除吗？")
                    .setNegativeButton("保留", null)
                    .setPositiveButton("移除", (di, i) -> {
                        PendingReferral.clear(activity);
                        refreshReferralSource();
                    })
                    .show());
            // A referral error is shown as is and no preview request is made. submitRegister also
            // refuses to proceed while this error exists.
            if (error != null) {
                referralSource.setText(error + "（点击可移除此来源）");
                return;
            }
            // The preview is asynchronous, so the callback first checks that the pending token is
            // still the one it asked about. A referral cleared or replaced meanwhile then cannot
            // have its label overwritten by an old answer.
            api.previewReferral(token, result -> {
                if (!token.equals(PendingReferral.token(activity))) return;
                if (result.ok && result.data != null && result.data.optBoolean("valid")) {
                    String kind = result.data.optString("serviceKind", "");
                    String name = result.data.optString("serviceName", "");
                    referralSource.setText((("store".equals(kind) ? "此链接由门店服务：" : "此链接由平台帮助中心服务：") + name + "（点击可移除此来源）"));
                } else {
                    referralSource.setText("推广链接尚未通过核验，请核对链接；注册时仍会由服务器验证（点击可移除此来源）");
                }
            });
        });
    }

    /**
     * Does nothing when the overlay is hidden or registration is already open. Otherwise it calls
     * toggleRegistration, which flips from the login form to the register form.
     */
    public void openRegisterMode() {
        if (!isVisible() || registerForm.getVisibility() == View.VISIBLE) return;
        toggleRegistration();
    }

    public boolean isVisible() { return root.getVisibility() == View.VISIBLE; }

    public boolean isRegistrationVisible() { return registerForm.getVisibility() == View.VISIBLE; }

    /**
     * Cancels the social timeout and the countdown tick so neither runs against views after the
     * host is torn down, and stops the diagnostics stall watchdog.
     */
    public void dispose() {
        root.removeCallbacks(socialAuthorizationTimeout);
        smsHandler.removeCallbacks(registerSmsCooldownTick);
        LoginDiagnostics.INSTANCE.stopStallWatchdog();
    }

    /** 处理系统返回；只收起登录子面板，不关闭登录层。 */
    public boolean handleBack() {
        // Back collapses one layer at a time: the social binding form first (its state is
        // discarded and the overlay reset), then the SMS reset form, then registration. Returning
        // false on the plain login form lets the host handle back itself.
        if (!isVisible()) return false;
        if (socialBindingForm.getVisibility() == View.VISIBLE) {
            clearSocialBindingState();
            setVisible(true);
            return true;
        }
        if (smsLoginForm.getVisibility() == View.VISIBLE) { toggleSmsLogin(); return true; }
        if (registerForm.getVisibility() == View.VISIBLE) { toggleRegistration(); return true; }
        return false;
    }

    /**
     * Posted to the UI thread, so it may be called from any thread. Showing the overlay fully
     * resets it: forms return to plain login, social ticket state and any pending authorization
     * are dropped, busy is cleared and the status line is emptied. Hiding only changes visibility
     * and stops the watchdog.
     */
    public void setVisible(boolean visible) {
        activity.runOnUiThread(() -> {
            LoginDiagnostics.INSTANCE.record(visible ? "login:show" : "login:hide");
            if (visible) { LoginDiagnostics.INSTANCE.resetFirstTouch(); LoginDiagnostics.INSTANCE.startStallWatchdog(); }
            else { LoginDiagnostics.INSTANCE.stopStallWatchdog(); }
            root.setVisibility(visible ? View.VISIBLE : View.GONE);
            applySystemBars(visible);
            if (visible) {
                refreshReferralSource();
                // Clears a pending authorization left over from a previous showing. Without this,
                // the timeout could later fire on a fresh screen, and the social buttons would
                // stay dimmed because updateSocialButtonState reads this flag.
                root.removeCallbacks(socialAuthorizationTimeout);
                socialAuthorizationPending = false;
                setBusy(false);
                registerToggle.setClickable(true);
                // Posted so the scroll happens after the visibility change has been laid out.
                // Scrolling before layout would be undone.
                root.post(() -> root.scrollTo(0, 0));
                loginForm.setVisibility(View.VISIBLE);
                smsLoginForm.setVisibility(View.GONE);
                registerForm.setVisibility(View.GONE);
                socialBindingForm.setVisibility(View.GONE);
                socialTicket = null;
                socialProvider = null;
                socialReferralToken = null;
                if (loginAppealLink != null) loginAppealLink.setVisibility(View.VISIBLE);
                if (governanceAppealLink != null) governanceAppealLink.setVisibility(View.VISIBLE);
                if (headerTitle != null) headerTitle.setVisibility(View.VISIBLE);
                if (headerSubtitle != null) headerSubtitle.setVisibility(View.VISIBLE);
                smsLoginToggle.setVisibility(View.VISIBLE);
                smsLoginToggle.setText("忘记密码？验证码找回");
                registerToggle.setVisibility(View.VISIBLE);
                registerToggle.setText("没有账号？手机号注册");
                setStatus("");
            }
        });
    }

    private AppPalette palette() { return AppTheme.colors(activity); }

    private void applySystemBars(boolean loginVisible) {
        AppTheme.INSTANCE.applyWindow(activity.getWindow(), palette());
    }

    /**
     * Ignored while busy. The referral token read here is passed through to handleSocialExchange,
     * which compares it with the token stored when the response arrives. Any provider other than
     * "wechat" goes to the qq endpoint.
     */
    private void exchangeSocial(String provider, String credential) {
        if (busy) return;
        setBusy(true);
        setStatus("正在验证" + providerName(provider) + "授权…");
        String referralToken = PendingReferral.token(activity);
        AuthApiClient.Callback callback = result -> handleSocialExchange(provider, referralToken, result);
        if ("wechat".equals(provider)) api.wechatAppLogin(credential, referralToken, callback);
        else api.qqAppLogin(credential, referralToken, callback);
    }

    /**
     * Drops the result when the activity is finishing or destroyed. The server status decides the
     * branch: "login" finishes the session directly; "phone-required" with a non-blank ticket
     * opens the binding form; anything else counts as a malformed reply and releases busy.
     */
    private void handleSocialExchange(String provider, String referralToken, AuthApiClient.ApiResult result) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!result.ok || result.data == null) {
            setBusy(false);
            setStatus(result.message);
            return;
        }
        String status = result.data.optString("status", "");
        if ("login".equals(status)) {
            // The pending referral is cleared only when it is still the token this exchange used,
            // so a referral that arrived during the request is kept for later.
            if (referralToken != null && referralToken.equals(PendingReferral.token(activity))) PendingReferral.clear(activity);
            clearSocialBindingState();
            finishSocialSession(result.data, providerName(provider) + "登录成功");
            return;
        }
        String ticket = result.data.optString("ticket", "");
        if (!"phone-required".equals(status) || ticket.isBlank()) {
            setBusy(false);
            setStatus("快捷登录响应缺少必要信息");
            return;
        }
        // Binding must happen under the same referral source the server saw. If the pending token
        // changed (for example, null became a value, or was removed) the ticket is discarded and
        // the user must authorize again.
        if (!Objects.equals(referralToken, PendingReferral.token(activity))) {
            setBusy(false);
            setStatus("推广来源已变化，请重新授权");
            return;
        }
        // The ticket, provider and token are saved before showSocialBinding because that method
        // reads socialProvider for its titles and socialReferralToken for the source line.
        socialTicket = ticket;
        socialProvider = provider;
        socialReferralToken = referralToken;
        showSocialBinding();
        setBusy(false);
        setStatus("已完成" + providerName(provider) + "授权，请绑定手机号后登录");
    }

    /**
     * Hides every other form, toggle, appeal link and header, leaving only the binding form.
     * setVisible(true) is the way back, and it restores all of them.
     */
    private void showSocialBinding() {
        loginForm.setVisibility(View.GONE);
        smsLoginForm.setVisibility(View.GONE);
        registerForm.setVisibility(View.GONE);
        registerToggle.setVisibility(View.GONE);
        smsLoginToggle.setVisibility(View.GONE);
        if (loginAppealLink != null) loginAppealLink.setVisibility(View.GONE);
        if (governanceAppealLink != null) governanceAppealLink.setVisibility(View.GONE);
        if (headerTitle != null) headerTitle.setVisibility(View.GONE);
        if (headerSubtitle != null) headerSubtitle.setVisibility(View.GONE);
        socialBindingForm.setVisibility(View.VISIBLE);
        if (socialBindingTitle != null)
            socialBindingTitle.setText("绑定手机号 · " + providerName(socialProvider));
        if (socialBindingSubtitle != null)
            socialBindingSubtitle.setText(providerName(socialProvider)
                    + "授权已完成。请绑定手机号作为登录凭证，完成后自动进入聊天。");
        refreshSocialReferralSource();
        // Posted so getTop returns the laid-out position of the form that has just become visible.
        root.post(() -> root.smoothScrollTo(0, socialBindingForm.getTop()));
    }

    /**
     * Uses the captured socialReferralToken rather than re-reading PendingReferral, so the line
     * matches what submitSocialBinding will send. A token takes precedence over a stored invite
     * code. Either source hides the manual invite field and shows the source line instead.
     */
    private void refreshSocialReferralSource() {
        String inviteCode = PendingReferral.storeInviteCode(activity);
        boolean hasReferralToken = socialReferralToken != null && !socialReferralToken.isBlank();
        boolean hasInviteCode = inviteCode != null && !inviteCode.isBlank();
        boolean visible = hasReferralToken || hasInviteCode;
        ((View) socialStoreInviteInput.getParent()).setVisibility(visible ? View.GONE : View.VISIBLE);
        socialReferralSource.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        // Invite-code-only case: the code is written into the hidden invite field because
        // submitSocialBinding reads that field whenever there is no referral token.
        if (hasInviteCode && !hasReferralToken) {
            socialStoreInviteInput.setText(inviteCode);
            socialReferralSource.setText("已识别门店邀请码 " + inviteCode + "，验证手机号后自动加入本店并成为店主好友");
            return;
        }
        // Token case: the invite field is emptied so no invite code can travel with the token.
        socialStoreInviteInput.setText("");
        String token = socialReferralToken;
        socialReferralSource.setText("已识别推广来源，验证成功后将自动添加对应店主");
        api.previewReferral(token, result -> {
            // Ignores the preview if the ticket state changed or the binding form was closed while
            // the request ran. Otherwise a late answer could relabel a form that no longer belongs
            // to this token.
            if (!token.equals(socialReferralToken) || socialBindingForm.getVisibility() != View.VISIBLE) return;
            if (result.ok && result.data != null && result.data.optBoolean("valid")) {
                String kind = result.data.optString("serviceKind", "");
                String name = result.data.optString("serviceName", "");
                socialReferralSource.setText(("store".equals(kind) ? "验证后自动添加店主：" : "验证后自动关联服务：") + name);
            } else {
                socialReferralSource.setText("推广来源将由服务器在验证手机号时再次核验");
            }
        });
    }

    /**
     * Requests a code with purpose "bind". The code button is disabled only for the duration of
     * the request and, unlike registration, has no stored cooldown. The regex accepts 11 digits
     * starting with 1 followed by 3–9, e.g. 13812345678.
     */
    private void requestSocialSmsCode() {
        if (busy || !socialCodeButton.isEnabled()) return;
        String phone = LoginPhoneInput.normalize(text(socialPhoneInput));
        if (!phone.matches("^1[3-9]\\d{9}$")) {
            showFieldError(socialPhoneInput, "请先填写正确的11位手机号");
            return;
        }
        socialCodeButton.setEnabled(false);
        socialCodeButton.setAlpha(0.45f);
        setStatus("正在发送验证码…");
        api.requestSmsCode(phone, "bind", result -> {
            socialCodeButton.setEnabled(true);
            socialCodeButton.setAlpha(1f);
            if (!result.ok) {
                setStatus(result.message);
                return;
            }
            // When the response carries a non-empty developmentCode, it is typed into the code
            // field and shown in the status line. Otherwise the status line reports a normal send.
            String code = result.data != null ? result.data.optString("developmentCode", "") : "";
            if (!code.isEmpty()) socialCodeInput.setText(code);
            setStatus(code.isEmpty() ? "验证码已发送，请在10分钟内填写" : "测试环境验证码已自动填写：" + code);
        });
    }

    /**
     * Needs a non-blank ticket from handleSocialExchange. Phone and code are validated together,
     * so both errors can be shown at once. The request passes true for both confirmation flags
     * rather than reading the hidden age and terms boxes.
     */
    private void submitSocialBinding() {
        if (busy) return;
        if (socialTicket == null || socialTicket.isBlank()) {
            setStatus("快捷登录票据已失效，请重新授权");
            return;
        }
        String phone = LoginPhoneInput.normalize(text(socialPhoneInput));
        String code = text(socialCodeInput).trim();
        // LinkedHashMap keeps insertion order, so errors are handed to formErrors in on-screen
        // field order. A true result from show stops the submission.
        java.util.LinkedHashMap<View, String> errors = new java.util.LinkedHashMap<>();
        if (!phone.matches("^1[3-9]\\d{9}$")) errors.put(socialPhoneInput, "请填写正确的11位手机号");
        if (!code.matches("^[0-9]{6}$")) errors.put(socialCodeInput, "请填写6位验证码");
        if (formErrors.show(errors)) return;
        setBusy(true);
        setStatus("正在绑定手机号并登录…");
        String referralToken = socialReferralToken;
        // An invite code from the field is sent only when no referral token was captured; a token
        // and an invite code never go together.
        String inviteCode = referralToken == null ? text(socialStoreInviteInput).trim() : "";
        api.completeSocialPhone(socialTicket, phone, code, true, true, inviteCode, result -> {
            if (result.ok && result.data != null) {
                // Clears PendingReferral only if it still holds the token or invite code this
                // request used. A source that replaced it during the request survives.
                if (referralToken != null && referralToken.equals(PendingReferral.token(activity)))
                    PendingReferral.clear(activity);
                else if (inviteCode != null && inviteCode.equals(PendingReferral.storeInviteCode(activity)))
                    PendingReferral.clear(activity);
                // Captured before clearSocialBindingState nulls socialProvider; otherwise the
                // toast would fall back to the generic provider name.
                String provider = socialProvider;
                clearSocialBindingState();
                finishSocialSession(result.data, providerName(provider) + "账号已完成绑定");
                return;
            }
            setBusy(false);
            setStatus(result.message);
        });
    }

    /**
     * Resets the captured ticket, provider and token and empties every binding input and checkbox.
     * A later phone-required exchange therefore starts from a blank form.
     */
    private void clearSocialBindingState() {
        socialTicket = null;
        socialProvider = null;
        socialReferralToken = null;
        socialPhoneInput.setText("");
        socialCodeInput.setText("");
        socialStoreInviteInput.setText("");
        socialAgeConfirmedBox.setChecked(false);
        socialTermsAcceptedBox.setChecked(false);
    }

    /**
     * Rejects a response without a non-blank token or a user id above zero and releases busy. busy
     * stays true on success, since the listener is expected to take the screen over.
     */
    private void finishSocialSession(JSONObject body, String toast) {
        String token = body.optString("token", "");
        JSONObject user = body.optJSONObject("user");
        long id = user == null ? 0 : user.optLong("id", 0);
        if (token.isBlank() || id <= 0) {
            setBusy(false);
            setStatus("快捷登录响应缺少会话信息");
            return;
        }
        listener.onSession(token, id, displayName(user), toast, lotteryVersion(user));
    }

    /**
     * Tries camelCase "lotteryVersion", then snake_case "lottery_version", then "unknown". A null
     * user also yields "unknown".
     */
    private static String lotteryVersion(JSONObject user) {
        if (user == null) return "unknown";
        return user.optString("lotteryVersion", user.optString("lottery_version", "unknown"));
    }

    /**
     * Maps the provider keys used throughout to display names. Any other value, including null,
     * gets the generic quick-login label.
     */
    private static String providerName(String provider) {
        if ("wechat".equals(provider)) return "微信";
        if ("qq".equals(provider)) return "QQ";
        return "快捷登录";
    }

    /**
     * Username must be an 11-digit mainland-style mobile number after LoginPhoneInput.normalize.
     * The password is only checked for being non-empty and is sent untrimmed.
     */
    private void submitLogin() {
        if (busy) { setStatus("正在处理上一次请求，请稍候…"); return; }
        String username = LoginPhoneInput.normalize(text(usernameInput)), password = text(passwordInput);
        java.util.LinkedHashMap<View, String> errors = new java.util.LinkedHashMap<>();
        if (!username.matches("^1[3-9]\\d{9}$")) errors.put(usernameInput, "请输入11位手机号");
        if (password.isEmpty()) errors.put(passwordInput, "请输入密码");
        if (formErrors.show(errors)) return;
        setBusy(true);
        setStatus("正在登录…");
        // Snapshot of the signed-in identity at request time. If another login or logout changes
        // AuthStore before the reply, the reply is discarded rather than installing a session for
        // the wrong identity.
        AuthStore.Snapshot requestIdentity = AuthStore.INSTANCE.snapshot();
        api.login(username, password, result -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (!AuthStore.INSTANCE.isCurrentIdentity(requestIdentity)) {
                setBusy(false);
                setStatus("登录身份已变化，请重新操作");
                return;
            }
            if (!result.ok) {
                setBusy(false);
                setStatus(result.message);
                return;
            }
            String token = result.data != null ? result.data.optString("token", "") : "";
            JSONObject user = result.data == null ? null : result.data.optJSONObject("user");
            long id = user == null ? 0 : user.optLong("id", 0);
            // Both a missing token and a non-positive id mean the reply cannot produce a session,
            // so busy is released and the form stays usable.
            if (token.isEmpty() || id <= 0) {
                setBusy(false);
                setStatus("登录响应缺少会话信息");
                return;
            }
            String display = displayName(user);
            listener.onSession(token, id, display, "欢迎回来，" + display, lotteryVersion(user));
        });
    }

    /**
     * Looks up the reset form's fields by id on each call because no fields hold them. Requests
     * purpose "recover" and, unlike registration, applies no cooldown and does not check busy.
     */
    private void requestSmsLoginCode() {
        EditText phone = smsLoginForm.findViewById(R.id.login_sms_phone);
        EditText code = smsLoginForm.findViewById(R.id.login_sms_code);
        String value = LoginPhoneInput.normalize(text(phone));
        if (!value.matches("^1[3-9]\\d{9}$")) { showFieldError(phone, "请先填写正确的11位手机号"); return; }
        setStatus("正在发送验证码…");
        api.requestSmsCode(value, "recover", result -> {
            if (!result.ok) { setStatus(result.message); return; }
            String devCode = result.data != null ? result.data.optString("developmentCode", "") : "";
            if (!devCode.isEmpty()) code.setText(devCode);
            setStatus(devCode.isEmpty() ? "验证码已发送，请在10分钟内填写" : "测试环境验证码已自动填写：" + devCode);
        });
    }

    /**
     * Password reset by SMS: it needs a valid phone, a 6-digit code and a new password of at least
     * 8 characters (untrimmed). On success the server returns a session, so the user is logged in
     * directly.
     */
    private void submitSmsLogin() {
        if (busy) { setStatus("正在处理上一次请求，请稍候…"); return; }
        EditText phone = smsLoginForm.findViewById(R.id.login_sms_phone);
        EditText code = smsLoginForm.findViewById(R.id.login_sms_code);
        EditText password = smsLoginForm.findViewById(R.id.login_sms_password);
        String phoneValue = LoginPhoneInput.normalize(text(phone)), codeValue = text(code).trim(), passwordValue = text(password);
        java.util.LinkedHashMap<View, String> errors = new java.util.LinkedHashMap<>();
        if (!phoneValue.matches("^1[3-9]\\d{9}$")) errors.put(phone, "请输入正确的11位手机号");
        if (!codeValue.matches("^[0-9]{6}$")) errors.put(code, "请填写6位验证码");
        if (passwordValue.length() < 8) errors.put(password, "新密码至少8位");
        if (formErrors.show(errors)) return;
        setBusy(true);
        setStatus("正在重置密码…");
        AuthStore.Snapshot requestIdentity = AuthStore.INSTANCE.snapshot();
        api.recoverPassword(phoneValue, codeValue, passwordValue, result -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (!AuthStore.INSTANCE.isCurrentIdentity(requestIdentity)) {
                setBusy(false);
                setStatus("登录身份已变化，请重新操作");
                return;
            }
            if (!result.ok) { setBusy(false); setStatus(result.message); return; }
            String token = result.data != null ? result.data.optString("token", "") : "";
            JSONObject user = result.data == null ? null : result.data.optJSONObject("user");
            long id = user == null ? 0 : user.optLong("id", 0);
            if (token.isEmpty() || id <= 0) { setBusy(false); setStatus("登录响应缺少会话信息"); return; }
            String display = displayName(user);
            listener.onSession(token, id, display, "密码已重置，欢迎回来，" + display, lotteryVersion(user));
        });
    }

    /**
     * Registration code request. The stored per-phone cooldown is checked before the network call:
     * while it is active, nothing is sent and the button just refreshes to show the remaining
     * time.
     */
    private void requestSmsCode() {
        String value = LoginPhoneInput.normalize(text(phoneInput));
        if (!value.matches("^1[3-9]\\d{9}$")) {
            showFieldError(phoneInput, "请先填写正确的11位手机号");
            return;
        }
        if (registrationSmsCooldownActive(value)) {
            refreshRegistrationSmsButton();
            setStatus("验证码仍在有效期内，请使用刚收到的验证码。");
            return;
        }
        // Disables the button and shows a sending label before the request. A failure path calls
        // refreshRegistrationSmsButton, which re-enables it because no cooldown was stored.
        setSmsEnabled(false);
        smsCodeButton.setText("正在发送…");
        registrationSmsSending = true;
        setStatus("正在发送验证码…");
        api.requestSmsCode(value, result -> {
            registrationSmsSending = false;
            if (!result.ok) {
                refreshRegistrationSmsButton();
                setStatus(result.message);
                return;
            }
            String code = result.data != null ? result.data.optString("developmentCode", "") : "";
            if (!code.isEmpty()) {
                codeInput.setText(code);
                setStatus("测试环境验证码已自动填写：" + code);
            } else {
                setStatus("验证码已发送，请在10分钟内填写");
            }
            // The cooldown is written only after a successful send, so a failed request never
            // locks the phone for ten minutes.
            startRegistrationSmsCooldown(value);
        });
    }

    /**
     * An unresolved referral error blocks registration before any validation. The user has to
     * remove the source through the referral line first.
     */
    private void submitRegister() {
        if (PendingReferral.error(activity) != null) {
            setStatus(PendingReferral.error(activity));
            return;
        }
        if (busy) { setStatus("正在创建账号，请稍候…"); return; }
        String phone = LoginPhoneInput.normalize(text(phoneInput)), display = text(displayNameInput).trim(), code = text(codeInput).trim(), password = text(registerPasswordInput);
        java.util.LinkedHashMap<View, String> errors = new java.util.LinkedHashMap<>();
        if (!phone.matches("^1[3-9]\\d{9}$")) errors.put(phoneInput, "请填写正确的11位手机号");
        if (display.length() < 2) errors.put(displayNameInput, "聊天昵称至少2位");
        if (!code.matches("^[0-9]{6}$")) errors.put(codeInput, "请填写6位验证码");
        // An empty password is accepted; only a non-empty one shorter than 8 characters is an
        // error.
        if (!password.isEmpty() && password.length() < 8) errors.put(registerPasswordInput, "设置密码（至少8位）");
        if (!ageConfirmedBox.isChecked()) errors.put(ageConfirmedBox, "请阅读并同意《彩枢汇用户协议》");
        // Unlike the other forms, registration also writes a summary line to the status text when
        // fields are marked.
        if (formErrors.show(errors)) { setStatus("请按页面提示补全注册信息后再提交。"); return; }
        setBusy(true);
        setStatus("正在创建账号并进入聊天…");
        // The invite code and referral token are captured here. The callback compares them with
        // PendingReferral afterwards and uses them to decide which stored source to clear.
        String inviteCode = text(storeInviteInput).trim();
        String referralToken = PendingReferral.token(activity);
        AuthStore.Snapshot requestIdentity = AuthStore.INSTANCE.snapshot();
        api.register(
                phone,
                display,
                code,
                password,
                ageConfirmedBox.isChecked(),
                termsAcceptedBox.isChecked(),
                referralToken == null ? inviteCode : "",
                referralToken,
                result -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (!AuthStore.INSTANCE.isCurrentIdentity(requestIdentity)) {
                        setBusy(false);
                        setStatus("登录身份已变化，请重新操作");
                        return;
                    }
                    // If the pending referral changed while the request ran, the new session is
                    // not installed. The account may already exist, so the message tells the user
                    // to check and then register or log in.
                    if (!Objects.equals(referralToken, PendingReferral.token(activity))) {
                        setBusy(false);
                        setStatus("推广来源已变化，请核对后再注册或登录刚创建的账号");
                        return;
                    }
                    if (!result.ok) { setBusy(false); setStatus(result.message); return; }
                    String token = result.data != null ? result.data.optString("token", "") : "";
                    JSONObject user = result.data == null ? null : result.data.optJSONObject("user");
                    long id = user == null ? 0 : user.optLong("id", 0);
                    if (token.isEmpty() || id <= 0) { setBusy(false); setStatus("注册响应缺少会话信息"); return; }
                    String name = displayName(user);
                    if (referralToken != null && referralToken.equals(PendingReferral.token(activity)))
                        PendingReferral.clear(activity);
                    else if (inviteCode != null && inviteCode.equals(PendingReferral.storeInviteCode(activity)))
                        PendingReferral.clear(activity);
                    // Push consent is considered only after a successful registration. The
                    // notification permission is requested only when the box is checked and
                    // OppoPushRegistration.grantConsent returns true. The box is disabled on
                    // builds where push is not configured.
                    if (pushConsentBox.isChecked() && OppoPushRegistration.INSTANCE.grantConsent(activity))
                        ChatPermissions.ensurePostNotifications(activity);
                    listener.onSession(token, id, name, "注册成功，欢迎" + name, lotteryVersion(user));
                });
    }

    /**
     * Flips between the login and register forms and hides the reset form. Passing an empty map
     * clears error marks left by the previous form. The register toggle is force-enabled because
     * setBusy(true) may have disabled it.
     */
    private void toggleRegistration() {
        formErrors.show(java.util.Collections.emptyMap());
        boolean show = registerForm.getVisibility() != View.VISIBLE;
        registerForm.setVisibility(show ? View.VISIBLE : View.GONE);
        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        smsLoginForm.setVisibility(View.GONE);
        smsLoginToggle.setVisibility(show ? View.GONE : View.VISIBLE);
        registerToggle.setVisibility(View.VISIBLE);
        registerToggle.setEnabled(true);
        registerToggle.setClickable(true);
        registerToggle.setText(show ? "已有账号？返回登录" : "没有账号？手机号注册");
        // 切换时回到顶部，注册/登录表单都完整呈现
        root.post(() -> root.smoothScrollTo(0, 0));
        // Focus is requested in a post so it lands after the form becomes visible; a GONE view
        // cannot take focus.
        if (show) registerForm.post(() -> { registerForm.requestFocus(); phoneInput.requestFocus(); });
        setStatus("");
    }

    /**
     * Mirror of toggleRegistration for the reset form. The register toggle is hidden while the
     * reset form is open.
     */
    private void toggleSmsLogin() {
        formErrors.show(java.util.Collections.emptyMap());
        boolean show = smsLoginForm.getVisibility() != View.VISIBLE;
        smsLoginForm.setVisibility(show ? View.VISIBLE : View.GONE);
        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        registerForm.setVisibility(View.GONE);
        registerToggle.setVisibility(show ? View.GONE : View.VISIBLE);
        smsLoginToggle.setVisibility(View.VISIBLE);
        smsLoginToggle.setText(show ? "返回手机号密码登录" : "忘记密码？验证码找回");
        root.post(() -> root.smoothScrollTo(0, 0));
        setStatus("");
    }

    /**
     * Marks one field through formErrors, which replaces any marks currently shown.
     */
    private void showFieldError(View field, String message) {
        java.util.LinkedHashMap<View, String> errors = new java.util.LinkedHashMap<>();
        errors.put(field, message);
        formErrors.show(errors);
    }

    /** 构建登录页：品牌标志、登录/找回/绑定/注册表单、状态栏与底部入口。 */
    private ScrollView buildViews() {
        // Counts the first ACTION_DOWN for diagnostics and always passes the event to the normal
        // dispatch, so scrolling and clicks behave unchanged.
        ScrollView scroll = new ScrollView(activity) {
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                // 记录首次按下，事件照常分发（不串扰正常滚动/点击）
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) LoginDiagnostics.INSTANCE.recordFirstTouch();
                return super.dispatchTouchEvent(event);
            }
        };
        // The background is bound through a supplier so theme changes recolour it without
        // rebuilding the page.
        AppTheme.bindBackgroundColor(scroll, () -> palette().getPage());
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(16), dp(16), dp(16));
        // Children are added to `page` in the order they appear on screen: header, login form,
        // reset toggle, appeal links, reset form, binding form, register toggle, register form,
        // status line and footer. The ids set below are exactly what the constructor looks up;
        // dropping one makes that lookup return null.
        scroll.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // 品牌标志：方形渐变圆角 + "聊"
        TextView mark = new TextView(activity);
        mark.setText("聊");
        mark.setTextColor(0xffffffff);
        mark.setTextSize(24);
        mark.setTypeface(Typeface.DEFAULT_BOLD);
        mark.setGravity(Gravity.CENTER);
        // Both gradient stops use the same primary colour, so the mark renders as a flat rounded
        // square.
        GradientDrawable markBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{palette().getPrimary(), palette().getPrimary()});
        markBg.setCornerRadius(dp(17));
        mark.setBackground(markBg);
        mark.setStateListAnimator(null);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        markParams.gravity = Gravity.CENTER_HORIZONTAL;
        markParams.topMargin = dp(8); markParams.bottomMargin = dp(8);
        page.addView(mark, markParams);
        headerTitle = centerLabel("登录后进入彩枢汇聊天", 20, () -> palette().getText(), true); page.addView(headerTitle);
        headerSubtitle = centerLabel("公共聊天室、好友和群聊使用平台账号同步；彩票内容按账号开通版本隔离。", 13, () -> palette().getMuted(), false);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.bottomMargin = dp(12); page.addView(headerSubtitle, subtitleParams);

        // 登录表单
        LinearLayout loginSection = new LinearLayout(activity);
        loginSection.setOrientation(LinearLayout.VERTICAL);
        loginSection.setId(R.id.login_login_form);
        page.addView(loginSection, new LinearLayout.LayoutParams(-1, -2));
        EditText usernameField = input("11位手机号");
        usernameField.setId(R.id.login_username);
        usernameField.setSingleLine();
        usernameField.setInputType(InputType.TYPE_CLASS_PHONE);
        usernameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        usernameField.setAutofillHints("username");
        loginSection.addView(fieldRow(usernameField, R.drawable.ic_login_user, 50), rowParams());
        EditText passwordField = input("密码");
        passwordField.setId(R.id.login_password);
        passwordField.setSingleLine();
        applyPasswordType(passwordField);
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setAutofillHints("password");
        passwordField.setOnEditorActionListener((v, id, e) -> { if (id == EditorInfo.IME_ACTION_DONE) hideKeyboard(v); return false; });
        loginSection.addView(fieldRow(passwordField, R.drawable.ic_login_lock, 50, true), rowParams());
        Button loginButton = primaryButton("登录并进入聊天");
        loginButton.setId(R.id.login_login_button);
        loginButton.setOnClickListener(v -> submitLogin());
        LinearLayout.LayoutParams loginParams = rowParams();
        loginParams.topMargin = dp(12);
        loginSection.addView(loginButton, loginParams);
        // 快捷登录入口（默认隐藏）
        LinearLayout socialRow = new LinearLayout(activity);
        socialRow.setOrientation(LinearLayout.HORIZONTAL);
        socialRow.setGravity(Gravity.CENTER_HORIZONTAL);
        socialRow.setVisibility(View.GONE);
        ImageButton wechat = socialIconButton(R.drawable.ic_login_wechat, 0xff07c160, "微信登录");
        wechat.setId(R.id.login_wechat_button);
        // The click re-checks busy and the pending flag even though setBusy disables the buttons.
        // installTapFallback is not attached here, so the normal click path is the only way in.
        wechat.setOnClickListener(v -> { if (!busy && !socialAuthorizationPending) socialLogin.startWechat(); });
        socialRow.addView(wechat, new LinearLayout.LayoutParams(dp(56), dp(56)));
        ImageButton qq = socialIconButton(R.drawable.ic_login_qq, 0xff1677ff, "QQ登录");
        qq.setId(R.id.login_qq_button);
        qq.setOnClickListener(v -> { if (!busy && !socialAuthorizationPending) socialLogin.startQq(); });
        LinearLayout.LayoutParams qqParams = new LinearLayout.LayoutParams(dp(56), dp(56));
        qqParams.leftMargin = dp(36);
        socialRow.addView(qq, qqParams);
        loginSection.addView(socialRow, rowParams());
        // 忘记密码入口 → 验证码重置密码
        TextView toggleSms = linkText("忘记密码？验证码找回");
        toggleSms.setId(R.id.login_sms_toggle);
        toggleSms.setClickable(true);
        toggleSms.setFocusable(true);
        toggleSms.setGravity(Gravity.CENTER);
        toggleSms.setOnClickListener(v -> toggleSmsLogin());
        page.addView(toggleSms, new LinearLayout.LayoutParams(-1, dp(38)));
        // 账号申诉入口
        loginAppealLink = linkText("账号无法登录？提交本人申诉");
        loginAppealLink.setMinHeight(dp(42)); loginAppealLink.setTextSize(15); loginAppealLink.setGravity(Gravity.CENTER);
        loginAppealLink.setOnClickListener(v -> activity.startActivity(NativeRestrictedAppealActivity.intent(activity)));
        page.addView(loginAppealLink, new LinearLayout.LayoutParams(-1, dp(42)));
        // 平台处置查询与申诉入口
        governanceAppealLink = linkText("查看平台处置并申诉");
        governanceAppealLink.setMinHeight(dp(42)); governanceAppealLink.setTextSize(15); governanceAppealLink.setGravity(Gravity.CENTER);
        governanceAppealLink.setOnClickListener(v -> activity.startActivity(NativeRestrictedGovernanceActivity.intent(activity)));
        page.addView(governanceAppealLink, new LinearLayout.LayoutParams(-1, dp(42)));

        // 验证码重置密码（找回登录凭证；不创建账号）
        LinearLayout smsForm = new LinearLayout(activity);
        smsForm.setOrientation(LinearLayout.VERTICAL);
        smsForm.setId(R.id.login_sms_form);
        smsForm.setVisibility(View.GONE);
        page.addView(smsForm, new LinearLayout.LayoutParams(-1, -2));
        EditText smsPhone = input("11位手机号");
        smsPhone.setId(R.id.login_sms_phone);
        smsPhone.setSingleLine();
        smsPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        smsForm.addView(fieldRow(smsPhone, R.drawable.ic_login_phone, 46), rowParams());
        LinearLayout smsCodeRow = new LinearLayout(activity);
        smsCodeRow.setOrientation(LinearLayout.HORIZONTAL);
        smsCodeRow.setGravity(Gravity.CENTER_VERTICAL);
        smsForm.addView(smsCodeRow, rowParams());
        EditText smsCode = input("6位验证码");
        smsCode.setId(R.id.login_sms_code);
        smsCode.setSingleLine();
        smsCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout smsCodeField = fieldRow(smsCode, R.drawable.ic_login_sms, 46);
        smsCodeField.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        smsCodeRow.addView(smsCodeField);
        TextView smsGetCode = outlineText("获取验证码");
        smsGetCode.setOnClickListener(v -> requestSmsLoginCode());
        LinearLayout.LayoutParams smsGetParams = new LinearLayout.LayoutParams(-2, dp(34));
        smsGetParams.leftMargin = dp(8);
        smsCodeRow.addView(smsGetCode, smsGetParams);
        EditText smsPassword = input("设置新密码（至少8位）");
        smsPassword.setId(R.id.login_sms_password);
        smsPassword.setSingleLine();
        applyPasswordType(smsPassword);
        smsPassword.setAutofillHints("newPassword");
        smsForm.addView(fieldRow(smsPassword, R.drawable.ic_login_lock, 46, true), rowParams());
        Button smsLoginButton = primaryButton("重置密码并进入聊天");
        smsLoginButton.setId(R.id.login_sms_login_button);
        smsLoginButton.setOnClickListener(v -> submitSmsLogin());
        LinearLayout.LayoutParams smsLoginParams = rowParams();
        smsLoginParams.topMargin = dp(12);
        smsForm.addView(smsLoginButton, smsLoginParams);

        // 微信/QQ 授权后的手机号绑定表单；手机号验证后才登录。
        LinearLayout socialForm = new LinearLayout(activity);
        socialForm.setOrientation(LinearLayout.VERTICAL);
        socialForm.setId(R.id.login_social_binding_form);
        socialForm.setVisibility(View.GONE);
        page.addView(socialForm, new LinearLayout.LayoutParams(-1, -2));
        TextView socialBack = linkText("← 返回登录");
        socialBack.setGravity(Gravity.START);
        socialBack.setPadding(0, 0, 0, dp(4));
        // Going back from binding discards the ticket and inputs, then setVisible(true) restores
        // the login layout and clears the captured provider and token.
        socialBack.setOnClickListener(v -> {
            clearSocialBindingState();
            setVisible(true);
        });
        socialForm.addView(socialBack, new LinearLayout.LayoutParams(-1, dp(36)));
        socialBindingTitle = centerLabel("绑定手机号", 20, () -> palette().getText(), true);
        socialBindingTitle.setId(R.id.login_social_binding_title);
        socialForm.addView(socialBindingTitle, rowParams());
        socialBindingSubtitle = centerLabel("微信/QQ 授权已完成。请绑定手机号作为登录凭证；若手机号已有账号，将绑定到原账号并直接登录。", 13, () -> palette().getMuted(), false);
        socialBindingSubtitle.setId(R.id.login_social_binding_subtitle);
        socialBindingSubtitle.setPadding(dp(8), 0, dp(8), dp(6));
        socialForm.addView(socialBindingSubtitle, rowParams());
        EditText socialPhone = input("11位手机号");
        socialPhone.setId(R.id.login_social_phone);
        socialPhone.setSingleLine();
        socialPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        socialForm.addView(fieldRow(socialPhone, R.drawable.ic_login_phone, 46), rowParams());
        LinearLayout socialCodeRow = new LinearLayout(activity);
        socialCodeRow.setOrientation(LinearLayout.HORIZONTAL);
        socialCodeRow.setGravity(Gravity.CENTER_VERTICAL);
        socialForm.addView(socialCodeRow, rowParams());
        EditText socialCode = input("6位验证码");
        socialCode.setId(R.id.login_social_code);
        socialCode.setSingleLine();
        socialCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        socialCodeRow.addView(fieldRow(socialCode, R.drawable.ic_login_sms, 46), new LinearLayout.LayoutParams(0, -2, 1));
        TextView socialGetCode = outlineText("获取验证码");
        socialGetCode.setId(R.id.login_social_code_button);
        socialGetCode.setOnClickListener(v -> requestSocialSmsCode());
        LinearLayout.LayoutParams socialGetParams = new LinearLayout.LayoutParams(-2, dp(34));
        socialGetParams.leftMargin = dp(8);
        socialCodeRow.addView(socialGetCode, socialGetParams);
        EditText socialInvite = input("邀请码（选填）");
        socialInvite.setId(R.id.login_social_store_invite);
        socialInvite.setSingleLine();
        // Caps the invite code at 16 characters, the same limit as the register form's invite
        // field.
        socialInvite.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        socialForm.addView(fieldRow(socialInvite, R.drawable.ic_plus_store, 46), rowParams());
        TextView socialReferral = new TextView(activity);
        socialReferral.setId(R.id.login_social_referral_source);
        socialReferral.setTextSize(13);
        socialReferral.setTextColor(palette().getMuted());
        socialReferral.setVisibility(View.GONE);
        socialForm.addView(socialReferral, rowParams());
        // Both checkboxes stay GONE, yet they are still registered with formErrors and cleared by
        // clearSocialBindingState.
        CheckBox socialAge = checkBox("我已满18周岁，仅将平台用于合法的信息、交流与研究用途");
        socialAge.setId(R.id.login_social_age_confirmed);
        socialAge.setVisibility(View.GONE);
        socialForm.addView(socialAge, rowParams());
        CheckBox socialTerms = checkBox("我同意用户协议与隐私政策");
        socialTerms.setId(R.id.login_social_terms_accepted);
        socialTerms.setVisibility(View.GONE);
        socialForm.addView(socialTerms, rowParams());
        TextView socialLegal = centerLabel("继续绑定即表示已阅读并同意《彩枢汇用户协议》。", 12, () -> palette().getMuted(), false);
        socialLegal.setPadding(dp(8), 0, dp(8), dp(6));
        socialForm.addView(socialLegal, rowParams());
        Button socialSubmit = primaryButton("绑定手机号并登录");
        socialSubmit.setId(R.id.login_social_submit);
        socialSubmit.setOnClickListener(v -> submitSocialBinding());
        socialForm.addView(socialSubmit, rowParams());
        TextView socialCancel = linkText("取消绑定，返回登录");
        socialCancel.setGravity(Gravity.CENTER);
        socialCancel.setOnClickListener(v -> { clearSocialBindingState(); setVisible(true); });
        socialForm.addView(socialCancel, new LinearLayout.LayoutParams(-1, dp(48)));

        // 注册切换入口：加大竖向点击区
        TextView toggle = linkText("没有账号？手机号注册");
        toggle.setId(R.id.login_register_toggle);
        toggle.setClickable(true);
        toggle.setFocusable(true);
        toggle.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        toggle.setContentDescription("没有账号？手机号注册，点击打开注册表单");
        toggle.setMinHeight(dp(56));
        toggle.setGravity(Gravity.CENTER);
        toggle.setOnClickListener(v -> toggleRegistration());
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, dp(52));
        tp.topMargin = dp(8); tp.bottomMargin = dp(8);
        page.addView(toggle, tp);

        // 手机号注册（默认隐藏）
        LinearLayout registerSection = new LinearLayout(activity);
        registerSection.setOrientation(LinearLayout.VERTICAL);
        registerSection.setId(R.id.login_register_form);
        registerSection.setVisibility(View.GONE);
        page.addView(registerSection, new LinearLayout.LayoutParams(-1, -2));
        EditText phoneField = input("11位手机号");
        phoneField.setId(R.id.login_register_phone);
        phoneField.setSingleLine();
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneField.setAutofillHints("phone");
        registerSection.addView(fieldRow(phoneField, R.drawable.ic_login_phone, 46), rowParams());
        EditText displayField = input("聊天昵称（至少2位）");
        displayField.setId(R.id.login_display_name);
        displayField.setSingleLine();
        displayField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Caps the nickname at 40 characters. submitRegister enforces the 2-character minimum
        // after trimming.
        displayField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        registerSection.addView(fieldRow(displayField, R.drawable.ic_login_user, 46), rowParams());
        LinearLayout codeRow = new LinearLayout(activity);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        registerSection.addView(codeRow, rowParams());
        EditText codeField = input("6位验证码");
        codeField.setId(R.id.login_register_code);
        codeField.setSingleLine();
        codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        codeField.setAutofillHints("sms-otp");
        LinearLayout codeFieldRow = fieldRow(codeField, R.drawable.ic_login_sms, 46);
        codeFieldRow.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        codeRow.addView(codeFieldRow);
        TextView codeButton = outlineText("获取验证码");
        codeButton.setId(R.id.login_register_code_button);
        codeButton.setOnClickListener(v -> requestSmsCode());
        LinearLayout.LayoutParams codeButtonParams = new LinearLayout.LayoutParams(-2, dp(34));
        codeButtonParams.leftMargin = dp(8);
        codeRow.addView(codeButton, codeButtonParams);
        EditText registerPassword = input("设置密码（留空使用默认密码）");
        registerPassword.setId(R.id.login_register_password);
        registerPassword.setSingleLine();
        applyPasswordType(registerPassword);
        registerPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        registerPassword.setAutofillHints("newPassword");
        registerPassword.setOnEditorActionListener((v, id, e) -> { if (id == EditorInfo.IME_ACTION_DONE) hideKeyboard(v); return false; });
        registerSection.addView(fieldRow(registerPassword, R.drawable.ic_login_lock, 46, true), rowParams());
        EditText storeInviteField = input("邀请码（选填）");
        storeInviteField.setId(R.id.login_store_invite);
        storeInviteField.setSingleLine();
        storeInviteField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        storeInviteField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        registerSection.addView(fieldRow(storeInviteField, R.drawable.ic_plus_store, 46), rowParams());
        TextView referral = new TextView(activity);
        referral.setId(R.id.login_referral_source);
        referral.setTextSize(13);
        referral.setTextColor(palette().getMuted());
        referral.setVisibility(View.GONE);
        // The source line gets the tap fallback because refreshReferralSource later attaches the
        // removal dialog as its click listener.
        installTapFallback(referral);
        registerSection.addView(referral, rowParams());
        CheckBox age = checkBox("我已阅读并同意《彩枢汇用户协议》");
        age.setId(R.id.login_age_confirmed);
        registerSection.addView(age, rowParams());
        // 离线推送需单独勾选同意，默认不勾选。
        CheckBox push = checkBox("在支持的手机上启用 OPPO PUSH 离线消息提醒（可选）");
        push.setChecked(false);
        push.setEnabled(OppoPushRegistration.INSTANCE.configured());
        pushConsentBox = push;
        registerSection.addView(push, rowParams());
        // The notice gains an extra leading clause when push is not configured.
        TextView pushNotice = centerLabel((OppoPushRegistration.INSTANCE.configured() ? "" : "当前安装包未配置此服务；") + "离线推送由广东欢太科技有限公司处理应用基本信息、AppKey/AppSecret 和 RegisterID；可在“我的-聊天来信声音”关闭。", 12, () -> palette().getMuted(), false);
        registerSection.addView(pushNotice, rowParams());
        Button registerButton = primaryButton("注册并进入聊天");
        registerButton.setId(R.id.login_register_button);
        registerButton.setOnClickListener(v -> submitRegister());
        LinearLayout.LayoutParams registerSubmitParams = rowParams();
        registerSubmitParams.topMargin = dp(10);
        registerSection.addView(registerButton, registerSubmitParams);

        TextView statusView = centerLabel("", 13, () -> palette().getMuted(), false);
        statusView.setId(R.id.login_status);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = dp(14);
        page.addView(statusView, sp);

        // 底部：检查更新 / 关于彩枢汇
        LinearLayout footer = new LinearLayout(activity);
        // The label string also selects the target in the click handler: "检查更新" opens the update
        // screen and the other label opens the about screen.
        for (String label : new String[]{"检查更新", "关于彩枢汇"}) {
            TextView footerButton = centerLabel(label, 13, () -> palette().getPrimary(), false);
            footerButton.setMinHeight(dp(48));
            footerButton.setClickable(true);
            footerButton.setFocusable(true);
            footerButton.setOnClickListener(v -> activity.startActivity(new Intent(activity, "检查更新".equals(label) ? NativeAppUpdateActivity.class : NativeAboutActivity.class)));
            installTapFallback(footerButton);
            footer.addView(footerButton, new LinearLayout.LayoutParams(0, -2, 1));
        }
        page.addView(footer, rowParams());
        return scroll;
    }

    /** 输入框行：图标在左，聚焦时描主色边。 */
    private LinearLayout fieldRow(EditText input, int iconRes, int minHeightDp) {
        return fieldRow(input, iconRes, minHeightDp, false);
    }

    /** showEye=true 时在尾部追加"显示密码"眼睛 toggle（仅密码框）。 */
    private LinearLayout fieldRow(EditText input, int iconRes, int minHeightDp, boolean showEye) {
        GradientDrawable fieldBg = new GradientDrawable();
        // Rows of 50 dp or taller get a 14 dp corner; shorter rows get 13 dp.
        fieldBg.setCornerRadius(dp(minHeightDp >= 50 ? 14 : 13));
        fieldBg.setColor(palette().getPanel());
        fieldBg.setStroke(dp(1), palette().getBorder());
        LinearLayout field = new LinearLayout(activity);
        field.setOrientation(LinearLayout.HORIZONTAL);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setBackground(fieldBg);
        // On a theme change the stroke is recomputed from the input's current focus, so a focused
        // field keeps its 2 dp primary border after recolouring.
        AppTheme.INSTANCE.bind(field, "field", () -> {
            fieldBg.setColor(palette().getPanel());
            fieldBg.setStroke(dp(input.hasFocus() ? 2 : 1), input.hasFocus() ? palette().getPrimary() : palette().getBorder());
            return Unit.INSTANCE;
        });
        field.setPadding(dp(14), 0, dp(6), 0);
        field.setMinimumHeight(dp(minHeightDp));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        AppTheme.INSTANCE.bind(icon, "image-tint", () -> { icon.setColorFilter(palette().getMuted()); return Unit.INSTANCE; });
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        iconParams.rightMargin = dp(10);
        field.addView(icon, iconParams);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, -1, 1);
        input.setBackground(null);
        input.setPadding(0, 0, 0, 0);
        AppTheme.bindTextColor(input, () -> palette().getText());
        AppTheme.INSTANCE.bind(input, "hint", () -> { input.setHintTextColor(palette().getMuted()); return Unit.INSTANCE; });
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setIncludeFontPadding(false);
        field.addView(input, inputParams);
        // 聚焦时描主色边
        input.setOnFocusChangeListener((v, hasFocus) -> {
            // Reveal runs twice: once after the next layout and again 340 ms later, once the soft
            // keyboard has likely resized the window.
            fieldBg.setStroke(dp(hasFocus ? 2 : 1), hasFocus ? palette().getPrimary() : palette().getBorder());
            // 聚焦后把字段滚入可视区，避免被软键盘遮挡
            if (hasFocus) { root.post(() -> revealNow(input)); root.postDelayed(() -> revealNow(input), 340); }
        });
        if (showEye) attachEyeToggle(field, input);
        // Tapping anywhere on the row focuses the input, moves the cursor to the end and asks for
        // the keyboard, so the icon area and padding also act as a target.
        field.setOnClickListener(v -> { input.requestFocus(); if (input.getText() != null) input.setSelection(input.getText().length()); showIme(input); });
        installTapFallback(field);
        return field;
    }

    /** 密码框尾部"显示密码"眼睛：点击在密文/明文间切换。 */
    private void attachEyeToggle(LinearLayout field, EditText input) {
        ImageView eye = new ImageView(activity);
        eye.setImageResource(R.drawable.ic_login_eye);
        AppTheme.INSTANCE.bind(eye, "image-tint", () -> {
            eye.setColorFilter(palette().getMuted());
            return Unit.INSTANCE;
        });
        eye.setContentDescription("显示密码");
        eye.setPadding(dp(10), dp(10), dp(10), dp(10));
        eye.setOnClickListener(v -> {
            boolean show = input.getTransformationMethod() == BulletTransformation.INSTANCE;
            input.setTransformationMethod(show ? null : BulletTransformation.INSTANCE);
            eye.setImageResource(show ? R.drawable.ic_login_eye_off : R.drawable.ic_login_eye);
            eye.setContentDescription(show ? "隐藏密码" : "显示密码");
            // 切换后光标移到末尾
            input.setSelection(input.getText() == null ? 0 : input.getText().length());
        });
        installTapFallback(eye);
        field.addView(eye, new LinearLayout.LayoutParams(dp(44), dp(44)));
    }

    /** 将字段范围（上下略留余量）滚入 ScrollView 可视区。 */
    private void revealNow(View view) {
        if (!root.isAttachedToWindow() || view.getVisibility() != View.VISIBLE) return;
        Rect r = new Rect();
        view.getDrawingRect(r);
        root.offsetDescendantRectToMyCoords(view, r);
        r.top -= dp(8);     // 头部预留，让上方字段标签也在视口内
        r.bottom += dp(12);
        root.requestRectangleOnScreen(r, false);
    }

    private EditText input(String hint) {
        EditText view = new EditText(activity);
        view.setHint(hint);
        view.setTextSize(15);
        return view;
    }

    /** 密码框：使用自定义 • 圆点蒙层。 */
    private static void applyPasswordType(EditText input) {
        // The input type is set before the transformation because setInputType with a password
        // variation installs the platform's own password transformation, which would replace the
        // bullet mask if set afterwards.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(BulletTransformation.INSTANCE);
    }

    /** 自定义 • 圆点蒙层：每个输入字符显示为 •，换行保持可见。 */
    private static final class BulletTransformation implements TransformationMethod {
        static final BulletTransformation INSTANCE = new BulletTransformation();
        private static final char BULLET = '•';

        /**
         * Wraps the source instead of copying it, so the mask follows every edit without being
         * rebuilt.
         */
        @Override public CharSequence getTransformation(CharSequence source, View view) {
            if (source == null) return null;
            return new BulletedSequence(source);
        }

        @Override public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {}

        /**
         * Has the same length as the source, so cursor positions and selections map one to one
         * onto the underlying text. Example: "ab\ncd" renders as "••\n••".
         */
        private static final class BulletedSequence implements CharSequence {
            private final CharSequence source;
            BulletedSequence(CharSequence source) { this.source = source; }

            @Override public int length() { return source.length(); }
            @Override public char charAt(int index) {
                char c = source.charAt(index);
                // 换行保持可见，其余任意字符均渲染为 • 圆点
                return c == '\n' ? c : BULLET;
            }
            /**
             * Builds the masked characters, so copying a sub-range yields bullets rather than the
             * real password.
             */
            @Override public CharSequence subSequence(int start, int end) {
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) sb.append(charAt(i));
                return sb.toString();
            }
            @Override public String toString() {
                StringBuilder sb = new StringBuilder(length());
                for (int i = 0; i < length(); i++) sb.append(charAt(i));
                return sb.toString();
            }
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the input method service is unavailable.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showIme(View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
        if (manager != null) manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private CheckBox checkBox(String text) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setTextSize(12);
        AppTheme.bindTextColor(box, () -> palette().getText());
        box.setButtonTintList(android.content.res.ColorStateList.valueOf(palette().getPrimary()));
        return box;
    }

    /** 药丸形主按钮。 */
    private Button primaryButton(String text) {
        // Uses the borderless style so the custom pill background below replaces the default
        // button frame.
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15.5f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(0xffffffff);
        button.setBackground(pillBackground());
        button.setStateListAnimator(null);
        // 同时设 minimumHeight 与 minHeight
        button.setMinimumHeight(dp(50));
        button.setMinHeight(dp(50));
        button.setPadding(dp(16), 0, dp(16), 0);
        return button;
    }

    /**
     * StateListDrawable picks the first matching entry, so disabled is listed first: a disabled
     * button that is pressed still looks disabled. The empty state set comes last as the
     * catch-all.
     */
    private StateListDrawable pillBackground() {
        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff12816f, palette().getPrimary()});
        normal.setCornerRadius(dp(25));
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0xff0b5850);
        pressed.setCornerRadius(dp(25));
        GradientDrawable disabled = new GradientDrawable();
        disabled.setColor(0xff9dafaa);
        disabled.setCornerRadius(dp(25));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }

    private TextView centerLabel(String text, float sp, java.util.function.IntSupplier color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(sp);
        // The colour comes from a supplier so theme changes re-evaluate it.
        AppTheme.bindTextColor(label, () -> color.getAsInt());
        label.setGravity(Gravity.CENTER);
        if (bold) label.setTypeface(Typeface.DEFAULT_BOLD);
        return label;
    }

    private TextView linkText(String text) {
        TextView link = new TextView(activity);
        link.setText(text);
        link.setTextSize(14);
        link.setTypeface(Typeface.DEFAULT_BOLD);
        AppTheme.bindTextColor(link, () -> palette().getAccent());
        link.setPaintFlags(link.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        link.setPadding(dp(14), dp(10), dp(14), dp(10));
        installTapFallback(link);
        return link;
    }

    /** 点击保底：指位小于系统滚动阈值才兑现点击。 */
    private void installTapFallback(View target) {
        // Each view gets its own LinkTapFallback, because the listener keeps per-gesture
        // coordinates and timing. The slop is the system's scaled touch slop in pixels.
        target.setOnTouchListener(new LinkTapFallback(ViewConfiguration.get(activity).getScaledTouchSlop()));
    }

    /** 描边小按钮（如"获取验证码"）。 */
    private TextView outlineText(String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(12.5f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        AppTheme.bindTextColor(button, () -> palette().getAccent());
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(11));
        background.setColor(palette().getPanel());
        background.setStroke(dp(1), palette().getPrimary());
        button.setBackground(background);
        button.setPadding(dp(13), 0, dp(13), 0);
        installTapFallback(button);
        return button;
    }

    /**
     * The fill colour is fixed and oval, so theme changes do not recolour the social buttons.
     */
    private ImageButton socialIconButton(int res, int color, String description) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(res);
        button.setContentDescription(description);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setShape(GradientDrawable.OVAL);
        button.setBackground(bg);
        button.setStateListAnimator(null);
        return button;
    }

    /**
     * Enabling restores the default label. Disabling leaves the text to the caller, either "正在发送…"
     * or the countdown.
     */
    private void setSmsEnabled(boolean enabled) {
        smsCodeButton.setEnabled(enabled);
        smsCodeButton.setAlpha(enabled ? 1f : 0.45f);
        if (enabled) smsCodeButton.setText("获取验证码");
    }

    private String registrationSmsCooldownKey(String phone) { return "register:" + phone; }
    /**
     * A null or blank phone yields 0, which means no cooldown, so an empty field never locks the
     * button.
     */
    private long registrationSmsCooldownUntil(String phone) { return phone == null || phone.isBlank() ? 0 : activity.getSharedPreferences(SMS_COOLDOWN_PREFS, Context.MODE_PRIVATE).getLong(registrationSmsCooldownKey(phone), 0); }
    /**
     * Compares with System.currentTimeMillis, so moving the device clock forward can end a
     * cooldown early.
     */
    private boolean registrationSmsCooldownActive(String phone) { return registrationSmsCooldownUntil(phone) > System.currentTimeMillis(); }
    private void startRegistrationSmsCooldown(String phone) {
        // apply writes asynchronously, but the in-memory preferences update at once, so the
        // immediate refresh already sees the new expiry.
        activity.getSharedPreferences(SMS_COOLDOWN_PREFS, Context.MODE_PRIVATE).edit().putLong(registrationSmsCooldownKey(phone), System.currentTimeMillis() + SMS_VALIDITY_MS).apply();
        refreshRegistrationSmsButton();
    }

    /**
     * Cancels any scheduled tick before deciding, then either re-enables the button or shows the
     * countdown and reschedules itself. Calling it repeatedly from the watcher, setBusy or the
     * tick itself therefore keeps at most one tick queued.
     */
    private void refreshRegistrationSmsButton() {
        smsHandler.removeCallbacks(registerSmsCooldownTick);
        if (registrationSmsSending) return;
        String phone = LoginPhoneInput.normalize(text(phoneInput));
        long remaining = registrationSmsCooldownUntil(phone) - System.currentTimeMillis();
        if (remaining <= 0) { setSmsEnabled(true); return; }
        setSmsEnabled(false);
        // Seconds are rounded up. For example, 125,400 ms left gives (125,400 + 999) / 1000 = 126
        // s, which displays as 2分06秒. A fraction of a second therefore never shows as 0 while the
        // lock is still active.
        long seconds = Math.max(0, (remaining + 999) / 1000), minutes = seconds / 60;
        smsCodeButton.setText("有效期内不可重发（" + minutes + "分" + String.format(java.util.Locale.ROOT, "%02d", seconds % 60) + "秒）");
        // The next tick comes in at most one second; when less remains, it fires exactly at
        // expiry. Example: 400 ms left schedules the tick after 400 ms, and that tick re-enables
        // the button.
        smsHandler.postDelayed(registerSmsCooldownTick, Math.min(1000, remaining));
    }

    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(8);
        return params;
    }

    /**
     * Toggles every submit control and the binding inputs together. The social buttons go through
     * updateSocialButtonState because they also depend on the pending flag. Releasing busy
     * refreshes the registration code button so it returns to its cooldown state rather than a
     * plain enabled one.
     */
    private void setBusy(boolean value) {
        busy = value;
        loginButton.setEnabled(!value);
        smsLoginButton.setEnabled(!value);
        registerButton.setEnabled(!value);
        registerToggle.setEnabled(!value);
        smsLoginToggle.setEnabled(!value);
        updateSocialButtonState();
        socialSubmitButton.setEnabled(!value);
        socialCodeButton.setEnabled(!value);
        socialCodeButton.setAlpha(value ? 0.45f : 1f);
        socialPhoneInput.setEnabled(!value);
        socialCodeInput.setEnabled(!value);
        socialStoreInviteInput.setEnabled(!value);
        socialAgeConfirmedBox.setEnabled(!value);
        socialTermsAcceptedBox.setEnabled(!value);
        if (!value) refreshRegistrationSmsButton();
    }

    /**
     * Any earlier timeout is removed first, so there is never more than one timeout queued. The
     * start time is recorded only while pending, for onHostResume's grace check.
     */
    private void setSocialAuthorizationPending(boolean pending) {
        root.removeCallbacks(socialAuthorizationTimeout);
        socialAuthorizationPending = pending;
        socialAuthorizationStartedAt = pending ? SystemClock.elapsedRealtime() : 0L;
        if (pending) {
            root.postDelayed(socialAuthorizationTimeout, SOCIAL_AUTHORIZATION_TIMEOUT_MS);
        }
        updateSocialButtonState();
    }

    private void updateSocialButtonState() {
        // The social buttons are usable only when nothing is in flight and no authorization is
        // pending.
        boolean enabled = !busy && !socialAuthorizationPending;
        wechatButton.setEnabled(enabled); qqButton.setEnabled(enabled);
        wechatButton.setAlpha(enabled ? 1f : 0.45f); qqButton.setAlpha(enabled ? 1f : 0.45f);
    }

    private void setStatus(String text) {
        // null is shown as an empty status line.
        statusText.setText(text == null ? "" : text);
    }

    /** 登录期续期失败或跨端下线的说明，有内容时显示在状态栏。 */
    public void showSessionNotice() {
        // Uses peek, so the notice is displayed without being consumed here.
        String notice = SessionRevocationNotice.INSTANCE.peek();
        if (notice != null && !notice.isEmpty()) setStatus(notice);
    }

    private static String text(EditText input) {
        // Always returns a non-null string; callers trim or normalize it themselves.
        return input.getText() == null ? "" : input.getText().toString();
    }

    /**
     * user must be non-null. Every caller reaches this only after checking that the user id is
     * above zero, which requires a user object. A blank displayName falls back to username, then
     * to "".
     */
    private static String displayName(JSONObject user) {
        String display = user.optString("displayName", "");
        if (display == null || display.trim().isEmpty()) display = user.optString("username", "");
        return display == null ? "" : display;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 2.75, dp(16) gives 44 and dp(1) gives 3.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * 触摸保底：按下后未超出系统滚动阈值、且 900ms 内抬起时补发一次点击；
     * 指位一旦超过阈值即取消，允许滚动。
     */
    private static final class LinkTapFallback implements View.OnTouchListener {
        private final int slop;
        private float downX, downY;
        private long downAt;
        private boolean tap, fired;

        LinkTapFallback(int slop) { this.slop = slop; }

        /**
         * Down and move return false so the view's normal handling and the parent's scrolling
         * still see the gesture. A qualifying up performs the click itself and returns true, so
         * the view's own click on that up is not delivered as well.
         */
        @Override public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX(); downY = event.getRawY();
                    downAt = SystemClock.uptimeMillis(); tap = true;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // Either axis moving beyond the slop cancels the tap for the rest of the
                    // gesture.
                    if (Math.abs(event.getRawX() - downX) > slop || Math.abs(event.getRawY() - downY) > slop) tap = false;
                    return false;
                case MotionEvent.ACTION_UP:
                    // Example: a press released 850 ms after down with less than slop movement
                    // clicks once. The same press released at 950 ms falls through to normal
                    // handling.
                    if (tap && !fired && view.isEnabled() && SystemClock.uptimeMillis() - downAt < 900) {
                        fired = true;
                        view.setPressed(false);
                        view.performClick();
                        // `fired` is reset on the next message-loop turn, blocking a second
                        // performClick for the same up while allowing the next real tap.
                        view.post(() -> fired = false);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture, for instance one taken over by the ScrollView, never
                    // clicks.
                    tap = false;
                    return false;
                default: return false;
            }
        }
    }
}
