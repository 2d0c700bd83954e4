/*
 * Turns login, SMS-code, password-recovery, registration, referral-preview and
 * WeChat/QQ/phone-completion calls into JSON requests against an origin fixed at construction.
 * Every public method funnels into post or execute. The OkHttp callback turns each reply into an
 * ApiResult through parse, and deliver hands that result to the caller on the main thread. A
 * JSONException while building a body is thrown on the calling thread as IllegalStateException and
 * never reaches the callback.
 */
package com.elvozo.app.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvozo.app.chat.net.ServerConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Small typed client for the auth and registration endpoints. */
public final class AuthApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public interface Callback { void onResult(ApiResult result); }

    /**
     * parse and onFailure always give a non-null message. data is null after transport, read or
     * malformed-body failures, and it is the whole parsed object when the reply has no "ok" field.
     */
    public static final class ApiResult {
        public final boolean ok;
        public final String message;
        public final JSONObject data; ApiResult(boolean ok,String message,JSONObject data){this.ok=ok;this.message=message;this.data=data;}
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient client;
    private final String origin;
    /**
     * The origin is read once, and every path is appended to it. Timeouts are 10 s connect, 15 s
     * read, 20 s write and 30 s for the whole call, and the interceptor adds X-Client-Platform:
     * android to every request.
     */
    public AuthApiClient(Context c){ origin = ServerConfig.INSTANCE.origin(c.getApplicationContext()); client = new OkHttpClient.Builder().connectTimeout(10,TimeUnit.SECONDS).readTimeout(15,TimeUnit.SECONDS).writeTimeout(20,TimeUnit.SECONDS).callTimeout(30,TimeUnit.SECONDS).addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("X-Client-Platform","android").build())).build(); }

    public void login(String username, String password, Callback callback) { JSONObject b=new JSONObject(); try { b.put("username", username); b.put("password", password);} catch(JSONException e){throw new IllegalStateException(e);} post("/api/business/login", b, callback); }
    public void requestSmsCode(String phone, Callback callback) { requestSmsCode(phone,"register",callback); }
    public void requestSmsCode(String phone, String purpose, Callback callback) { JSONObject b=new JSONObject(); try { b.put("phone",phone); b.put("purpose",purpose);} catch(JSONException e){throw new IllegalStateException(e);} post("/api/business/auth/sms/request", b, callback); }
    public void recoverPassword(String phone,String code,String password,Callback c){ JSONObject b=new JSONObject(); try{ b.put("phone",phone); b.put("code",code); b.put("password",password);}catch(JSONException e){throw new IllegalStateException(e);} post("/api/business/auth/password/recover", b, c); }

    public void register(String p,String name,String c,String pw,boolean age,boolean terms,String inv,Callback cb){ register(p,name,c,pw,age,terms,inv,null,cb); }
    public void register(String phone,String name,String code,String password,boolean age,boolean terms,String invite,String ref,Callback cb){
        try { post("/api/business/auth/register", registrationBody(phone,name,code,password,age,terms,invite,ref), cb); }
        catch(JSONException e){throw new IllegalStateException(e);}
    }
    /**
     * Static and package-private, so the body can be built without any network call.
     * lotteryVersion "dual", analyticsConsent true and personalizationConsent false are always
     * set, and applySource then adds its fields from ref and invite.
     */
    static JSONObject registrationBody(String phone,String name,String code,String password,boolean age,boolean terms,String invite,String ref) throws JSONException {
        JSONObject b=new JSONObject(); b.put("phone",phone); b.put("displayName",name); b.put("lotteryVersion","dual"); b.put("code",code); b.put("password",password); b.put("ageConfirmed",age); b.put("termsAccepted",terms); b.put("analyticsConsent",true); b.put("personalizationConsent",false);
        ReferralRegistrationData.applySource(b, ref, invite);
        return b;
    }
    /**
     * validateToken runs before the URL is built, so a token it rejects never reaches the network.
     * The token is joined straight into the GET path.
     */
    public void previewReferral(String token,Callback callback){ ReferralRegistrationData.validateToken(token); execute(new Request.Builder().url(origin+"/api/business/public/referral-links/"+token).get().build(),callback); }
    public void wechatAppLogin(String code,String referral,Callback callback){ JSONObject b=new JSONObject(); try { b.put("code",code); putReferralToken(b,referral);}catch(JSONException e){throw new IllegalStateException(e);} post("/api/business/auth/oauth/wechat/app-login",b,callback); }
    public void qqAppLogin(String accessToken,String referral,Callback callback){ JSONObject b=new JSONObject(); try { b.put("accessToken",accessToken); putReferralToken(b,referral);}catch(JSONException e){throw new IllegalStateException(e);} post("/api/business/auth/oauth/qq/app-login",b,callback); }
    /**
     * storeInviteCode is sent trimmed and is left out when it is null or blank.
     */
    public void completeSocialPhone(String ticket,String phone,String code,boolean age,boolean terms,String invite,Callback callback){ JSONObject b=new JSONObject(); try{ b.put("ticket",ticket); b.put("phone",phone); b.put("code",code); b.put("ageConfirmed",age); b.put("termsAccepted",terms); b.put("analyticsConsent",true); b.put("personalizationConsent",false); if(invite!=null&&!invite.isBlank()) b.put("storeInviteCode",invite.trim()); }catch(JSONException e){throw new IllegalStateException(e);} post("/api/business/auth/oauth/phone/complete",b,callback); }
    private static void putReferralToken(JSONObject body,String token)throws JSONException{ if(token!=null&&!token.isBlank()) body.put("referralToken",token); }

    private void post(String path, JSONObject body, Callback callback) { execute(new Request.Builder().url(origin + path).post(RequestBody.create(body.toString(), JSON)).build(), callback); }
    /**
     * parse runs on OkHttp's thread, and only the finished ApiResult crosses to the main thread. A
     * transport error with no message gets a fixed network-failure text.
     */
    private void execute(Request request, Callback callback) { client.newCall(request).enqueue(new okhttp3.Callback(){ @Override public void onFailure(Call call, IOException error){ String msg = error.getMessage() == null ? "网络请求失败" : error.getMessage(); deliver(new ApiResult(false,msg,null),callback);} @Override public void onResponse(Call call, Response response){ deliver(parse(response),callback);} });
    }
    /**
     * callback must be non-null, because it is first used inside the posted Runnable, so a null
     * one fails later on the main thread.
     */
    private void deliver(ApiResult result, Callback callback){ main.post(() -> callback.onResult(result)); }

    /**
     * With an "ok" field, ok comes from that field, data from "data", and the message from
     * error.message or a string "error". Without it, ok means a 2xx status. The status must also
     * be below 400, so {"ok":true} with a 500 status fails, and ok true with no data object is
     * also turned into a failure.
     */
    static ApiResult parse(Response response) {
        int status=response.code(); String body;
        // A missing body becomes "", which then fails the JSON parse below.
        try { body=response.body()==null?"":response.body().string(); }
        catch(IOException e){ return new ApiResult(false,"读取响应失败："+(e.getMessage()==null?"":e.getMessage()),null); }
        try {
            JSONObject j=new JSONObject(body); boolean ok; String message=null; JSONObject data=j;
            if(j.has("ok")) {
                ok=j.optBoolean("ok"); data=j.optJSONObject("data");
                if(ok&&data==null) return new ApiResult(false,"服务器响应内容不完整，请稍后重试",null);
                JSONObject error=j.optJSONObject("error"); message=error!=null?error.optString("message",""):null;
                if(message==null||message.isEmpty()) message=j.optString("error","");
            } else { ok=status>=200&&status<300; }
            // With no message, a status of 400 or above gets a generic text with the code.
            // Otherwise the body is cut to 120 characters, so a success usually carries its raw
            // JSON as its message.
            if(message==null||message.isEmpty())
                message = status >= 400 ? "服务器返回"+status : (body.length()>120?body.substring(0,120):body);
            return new ApiResult(ok&&status<400,message,data);
        } catch(JSONException e){
            String message = status >= 500 ? "服务暂时不可用（HTTP "+status+"），请稍后重试"
                    : "服务器响应格式异常（HTTP "+status+"），请稍后重试";
            return new ApiResult(false,message,null);
        }
    }
}
