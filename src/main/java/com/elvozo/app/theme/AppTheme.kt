/*
 * Holds the app's colour theme: a per-section mode profile for each account, applied to activity
 * windows, registered view bindings and WebViews, and synchronised with the server. Palettes are
 * decoded once from a compiled JSON source and checked against the shell token asset in
 * initialize, which must run before anything else because it sets the application, the asset
 * cache, the lifecycle callbacks and the sync loop. A section name, either set explicitly or
 * derived from the activity class name, picks a mode through the profile, and the palette for that
 * mode is adjusted for the section. Selections update profile and pending, are committed to shared
 * preferences under the current account, repainted, and then uploaded by sync, which merges the
 * server's preferences back in.
 */
package com.elvozo.app.theme

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.view.WindowCompat

import com.elvozo.app.R
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeApiClient

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

@Suppress("DEPRECATION")
object AppTheme {
    private const val PREFS = "app_appearance"
    private const val KEY = "theme"

    /**
     * One palette per mode, decoded when the object is first touched; initialize compares each
     * with the packaged token asset and stops startup on any difference.
     */
    private val palettes: Map<AppThemeMode, AppPalette> = AppThemeMode.entries.associateWith {
        AppPalette.decode(JSONObject(APP_THEME_SOURCE), it)
    }

    /**
     * Assigned in initialize; themedPackagedDocument and bindWebView throw if they are called
     * before that.
     */
    private lateinit var webAssetCache: AppThemeWebAssetCache
    /**
     * Single-mode choice kept from the stored KEY; loadProfile uses it as the default mode for an
     * account with no saved profile.
     */
    @Volatile private var selected = AppThemeMode.ORIGINAL
    @Volatile private var profile = AppThemeProfile()
    /**
     * Key of the loaded profile, either "guest" or the user id as text; saveProfile writes to
     * "profile:$account".
     */
    private var account = "guest"
    /**
     * Written next to KEY so AppThemeDefaults.initial can tell which revision produced the stored
     * value.
     */
    private const val PALETTE_REVISION = 50
    private const val SYNC_INTERVAL_MS = 30_000L
    /**
     * Explicit section overrides per activity; weak keys let finished activities drop out, and
     * onActivityDestroyed also removes them.
     */
    private val sections: MutableMap<Activity, String> =
        Collections.synchronizedMap(WeakHashMap())
    private lateinit var application: Application
    /**
     * Every created activity; cleared references are pruned in repaint and onActivityDestroyed.
     */
    private val activities: MutableList<WeakReference<Activity>> = mutableListOf()
    private var foreground: WeakReference<Activity> = WeakReference(null)
    /**
     * Non-null while an upload or fetch coroutine runs; sync checks it so only one request is in
     * flight.
     */
    private var syncJob: Job? = null
    /**
     * Main.immediate keeps the loop and sync bodies on the main thread alongside the lifecycle
     * callbacks; SupervisorJob stops one failed launch from cancelling the scope.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val syncThrottle = AppThemeSyncThrottle(SYNC_INTERVAL_MS)
    var syncStatus: String = "配色保存在本机；登录后自动同步"
        private set
    /**
     * Set when a change arrives during a request or the account changes under it; the finally
     * block in sync then starts another round.
     */
    private var syncAgain = false
    /**
     * Section keys ("app_appearance_theme_<section>") changed locally and not yet confirmed by the
     * server; persisted together with profile.
     */
    private var pending = JSONObject()
    /**
     * Set only while updateBinding runs a closure, so current inside that closure yields the bound
     * view's palette instead of the foreground one.
     */
    private var bindingPalette: AppPalette? = null
    /** 单个 View 上按 key 登记的主题刷新闭包。 */
    private class Binding(val owner: View, val key: String, val update: () -> Unit)

    /**
     * A binding counts as current only while its view's tag map still holds this exact instance,
     * so binding the same key again or unbind retires the older one.
     */
    private val bindings = AppThemeBindingRegistry<Binding> { binding ->
        binding.owner.getTag(R.id.app_theme_bindings)
            .let { it as? Map<*, *> }
            ?.get(binding.key) === binding
    }

    val mode: AppThemeMode
        get() = current.mode

    /**
     * Resolution order: palette of the binding being updated, then the foreground activity's
     * section palette, then the profile's default mode.
     */
    val current: AppPalette
        get() = bindingPalette
            ?: foreground.get()?.let(::colors)
            ?: palette(profile.default)

    fun palette(mode: AppThemeMode): AppPalette = palettes.getValue(mode)

    fun appearanceProfile(): AppThemeProfile = profile

    val light: AppPalette
        get() = palettes.getValue(AppThemeMode.LIGHT)

    val dark: AppPalette
        get() = palettes.getValue(AppThemeMode.DARK)

    /**
     * Call once at startup; the order is asset cache, token check, migration of the stored mode,
     * guest profile, lifecycle callbacks, then the periodic sync loop.
     */
    fun initialize(app: Application) {
        application = app
        webAssetCache = AppThemeWebAssetCache { name ->
            app.assets.open("shell/$name").bufferedReader().use { it.readText() }
        }
        val tokens = JSONObject(app.assets.open("shell/app-theme-tokens.json")
            .bufferedReader().use { it.readText() })
        AppThemeMode.entries.forEach {
            check(AppPalette.decode(tokens, it) == palettes.getValue(it)) { "APK主题色板与编译资源不一致" }
        }
        val preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored key and revision decide the starting mode, which is then committed with the
        // current revision so the same migration is not repeated.
        selected = AppThemeDefaults.initial(
            preferences.getString(KEY, null), preferences.getInt("palette_revision", 0)
        )
        // Always starts as guest; adoptAccount switches to the signed-in account on the first
        // resume, sync or selection.
        loadProfile("guest")
        check(preferences.edit()
            .putString(KEY, selected.key).putInt("palette_revision", PALETTE_REVISION).commit()) { "界面主题迁移保存失败" }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // From API 29 this runs before the activity's onCreate, so the theme is set before any
            // view inflates, and foreground makes current resolve for this activity.
            override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
                foreground = WeakReference(activity)
                prepare(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(WeakReference(activity))
                // Pre- and post-created callbacks exist only from API 29, so older versions set
                // the theme and window colours here instead.
                if (Build.VERSION.SDK_INT < 29) {
                    foreground = WeakReference(activity)
                    prepare(activity)
                    applyWindow(activity.window, colors(activity))
                }
            }

            override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Runs after onCreate, so a status-bar tag or section set there is reflected in
                // the window colours.
                applyWindow(activity.window, colors(activity))
            }

            override fun onActivityStarted(activity: Activity) = Unit
            // Resume makes the activity foreground, picks up a login or logout, repaints its bars
            // and asks for a throttled sync.
            override fun onActivityResumed(activity: Activity) {
                foreground = WeakReference(activity)
                adoptAccount()
                applyWindow(activity.window, colors(activity))
                sync()
            }
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) {
                activities.removeAll { it.get() == null || it.get() === activity }
                AppTheme.bindings.removeWhere { AppTheme.activity(it.owner.context) === activity }
                sections.remove(activity)
                if (foreground.get() === activity) foreground.clear()
            }
        })
        // Runs for the life of the process; every 30 seconds it syncs only when the foreground
        // activity has window focus.
        syncScope.launch {
            while (isActive) {
                delay(SYNC_INTERVAL_MS)
                val activity = foreground.get()
                if (activity?.hasWindowFocus() == true) sync()
            }
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns null for the application
     * context, for a non-wrapper, or for a wrapper whose base is itself.
     */
    internal fun activity(context: Context): Activity? {
        var value = context
        while (value is ContextWrapper && value !is Activity) {
            val base = value.baseContext
            if (base === value) return null
            value = base
        }
        return value as? Activity
    }

    /**
     * FIXED sections ignore the profile; otherwise, for example, section "chat" gives
     * profile.resolve("chat"), whose palette is then specialised with forSection("chat").
     */
    @JvmStatic
    fun colors(context: Context): AppPalette {
        val section = section(context)
        val mode = AppThemeProfile.FIXED[section] ?: profile.resolve(section)
        return palette(mode).forSection(section)
    }

    /**
     * An explicit setSection value wins; otherwise the first matching class-name rule applies, so
     * "NativeChartSettingsActivity" gives "kline" before the Chart rule, and a context with no
     * activity gives "default".
     */
    fun section(context: Context): String {
        val current = activity(context) ?: return "default"
        sections[current]?.let { return it }
        val name = current.javaClass.simpleName
        return when {
            name.startsWith("NativeAi") -> "chat"
            name.contains("Calculator") || name.contains("Shrink") || name.contains("RotationMatrix") -> "calculator"
            name.contains("Kline") || name == "NativeChartSettingsActivity" -> "kline"
            name.contains("Trend") || name.contains("Chart") || name.contains("Omission") -> "trend"
            name.contains("GroupBuy") -> "groupbuy"
            name.contains("Marketing") || name.contains("Store") || name.contains("Material") || name.contains("Reconciliation") || name.contains("EmojiStudio") || name.contains("Promotion") -> "store"
            name.contains("Recommend") || name.contains("Jingcai") -> "recommendation"
            name.contains("Mine") || name.contains("Account") || name.contains("Profile") -> "account"
            name.contains("Chat") || name.contains("Conversation") || name.contains("Friend") -> "chat"
            name.contains("Course") || name.contains("Learning") -> "courses"
            name.contains("Shop") || name.contains("Mall") -> "market"
            name.contains("Tool") || name.contains("Convert") || name.contains("VideoPicker") || name.contains("ExternalSoftware") -> "tools"
            else -> "home" // 其余未登记入口使用主页配色。
        }
    }

    /**
     * Only registered sections are accepted; the theme, window and bindings are then redone for
     * this one activity.
     */
    fun setSection(activity: Activity, section: String) {
        require(section in AppThemeProfile.sections || section in AppThemeProfile.FIXED) { "未登记的配色板块" }
        sections[activity] = section
        prepare(activity)
        applyWindow(activity.window, colors(activity))
        refreshActivity(activity)
    }

    /**
     * Chooses between the two theme resources using only the isDark flag of the activity's
     * palette.
     */
    @JvmStatic
    fun prepare(activity: Activity) {
        activity.setTheme(
            if (colors(activity).mode.isDark) R.style.Theme_ElvoZo_Dark
            else R.style.Theme_ElvoZo_Light
        )
    }

    /**
     * If the decor view carries the brand tag, the status bar takes the primary colour with light
     * icons turned off; otherwise both bars use the page colour and icon tone follows the mode.
     */
    fun applyWindow(window: Window, palette: AppPalette) {
        val brandStatusBar = window.decorView.getTag(R.id.home_brand_status_bar) == true
        window.statusBarColor = if (brandStatusBar) palette.primary else palette.page
        window.navigationBarColor = palette.page
        // From API 29 the system contrast scrim is disabled so the chosen bar colours show
        // unaltered.
        if (Build.VERSION.SDK_INT >= 29) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = !brandStatusBar && !palette.mode.isDark
        controller.isAppearanceLightNavigationBars = !palette.mode.isDark
    }

    /**
     * A global choice is stored as the "default" section of the profile.
     */
    fun select(mode: AppThemeMode) {
        selectModule("default", mode.key)
    }

    /**
     * adoptAccount runs first so the change lands in the right account's profile and pending; the
     * state is saved before repainting and syncing.
     */
    fun selectModule(section: String, value: String) {
        adoptAccount()
        profile = profile.change(section, value)
        pending.put("app_appearance_theme_$section", value)
        saveProfile()
        repaint()
        sync()
    }

    /**
     * Replaces the whole profile, and pending becomes the full preference set, so the next sync
     * sends every section.
     */
    fun selectAll(mode: AppThemeMode) {
        adoptAccount()
        val updates = AppThemeProfile.DEFAULTS.keys.associateWith { mode }
        profile = AppThemeProfile(mode, updates)
        pending = profile.preferences()
        saveProfile()
        repaint()
        sync()
    }

    /**
     * Reapplies theme and bar colours to every live activity, then reruns all view bindings.
     */
    private fun repaint() {
        activities.removeAll { it.get() == null }
        activities.mapNotNull { it.get() }.forEach {
            prepare(it)
            applyWindow(it.window, colors(it))
        }
        refreshAll()
    }

    private fun refreshAll() {
        refreshBindings(owner = null)
    }

    private fun refreshActivity(owner: Activity) {
        refreshBindings(owner)
    }

    private fun refreshForeground() {
        foreground.get()?.let(::refreshActivity)
    }

    /**
     * Works on a snapshot so update closures can bind or unbind during the pass; a null owner
     * refreshes everything, otherwise only views whose context unwraps to that activity.
     */
    private fun refreshBindings(owner: Activity?) {
        bindings.snapshot { owner == null || activity(it.owner.context) === owner }.forEach { binding ->
            updateBinding(binding)
            binding.owner.invalidate()
        }
    }

    /** 强制刷新全部已绑定视图。 */
    fun refreshViews() = refreshAll()

    /**
     * The previous value is restored in finally, so a nested bind inside a closure or a thrown
     * exception leaves no stale palette behind.
     */
    private fun updateBinding(binding: Binding) {
        val previous = bindingPalette
        bindingPalette = colors(binding.owner.context)
        try {
            binding.update()
        } finally {
            bindingPalette = previous
        }
    }

    /** View 上按 key 记录的主题绑定；缺失时创建。 */
    private val View.themeBindings: MutableMap<String, Binding>
        get() = (getTag(R.id.app_theme_bindings) as? MutableMap<String, Binding>) ?: mutableMapOf<String, Binding>().also {
            setTag(R.id.app_theme_bindings, it)
        }

    /**
     * The new binding replaces any same-key binding in the view's tag map and runs once
     * immediately, so an unknown layout token fails at bind time.
     */
    fun bind(view: View, key: String, update: () -> Unit) {
        val binding = Binding(view, key, update)
        view.themeBindings[key] = binding
        bindings.add(binding)
        updateBinding(binding)
    }

    /**
     * Retires every binding of this view, whatever its key, and drops the tag map.
     */
    @JvmStatic
    fun unbind(view: View) {
        // 从注册表移除该 View 的全部绑定，并清除其绑定表。
        bindings.removeWhere { it.owner === view }
        view.setTag(R.id.app_theme_bindings, null)
    }

    /**
     * Number of registered bindings still held by their views' tag maps.
     */
    fun activeBindingCountForValidation(): Int = bindings.activeSize()

    @JvmStatic
    fun bindTextColor(view: android.widget.TextView, color: () -> Int) =
        bind(view, "text") { view.setTextColor(color()) }

    @JvmStatic
    fun bindBackgroundColor(view: View, color: () -> Int) =
        bind(view, "background") { view.setBackgroundColor(color()) }

    /** XML 标签入口：“appearance:text=token,background=token,bubble=token”。 */
    fun bindLayout(view: View) {
        // For example, "appearance:text=muted,background=field" binds text to palette.muted and
        // background to palette.field; children are always visited, tagged or not.
        val spec = view.tag as? String
        if (spec?.startsWith("appearance:") == true) {
            spec.removePrefix("appearance:").split(',').forEach { item ->
                val (property, token) = item.split('=')
                when (property) {
                    "text" -> bindTextColor(view as android.widget.TextView) { layoutColor(view, token) }
                    "background" -> bindBackgroundColor(view) { layoutColor(view, token) }
                    "bubble" -> bind(view, "background") {
                        val palette = colors(view.context)
                        view.background = GradientDrawable().apply {
                            setColor(
                                when (token) {
                                    "mine" -> palette.primary
                                    "mineText" -> if (palette.mode.isDark) 0xFFA7D4C0.toInt() else 0xFFD9EFE4.toInt()
                                    else -> palette.panel
                                }
                            )
                            // Corners are 12 dp, so 36 px at density 3.0.
                            cornerRadius = 12f * view.resources.displayMetrics.density
                            // Only non-"mine" bubbles get an outline; its width is density
                            // truncated to whole pixels, so 2 px at density 2.75.
                            if (token != "mine" && token != "mineText") {
                                setStroke(view.resources.displayMetrics.density.toInt(), palette.border)
                            }
                        }
                    }
                }
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) bindLayout(view.getChildAt(i))
    }

    /**
     * "ownText" always uses the light palette's text colour, whatever the mode; any unregistered
     * token throws.
     */
    private fun layoutColor(view: View, token: String): Int {
        val palette = colors(view.context)
        return when (token) {
            "text" -> palette.text
            "muted" -> palette.muted
            "ownText" -> light.text
            "border" -> palette.border
            "field" -> palette.field
            "danger" -> palette.danger
            "onPrimary" -> palette.onPrimary
            else -> error("未登记的XML主题角色：$token")
        }
    }

    /** 把主题样式和脚本写入文档 head。 */
    @JvmStatic
    fun themedPackagedDocument(context: Context, document: String): String {
        // A document without a head closing tag is rejected; only the first occurrence gets the
        // style and script.
        check(document.contains("</head>")) { "内嵌工具文档缺少head" }
		val assets = webAssetCache.get()
		return document.replaceFirst(
            "</head>",
			"<style id=\"native-app-theme\">${assets.css}</style><script>${assets.code}</script></head>",
        )
    }

    /**
     * Exposes the bridge to page scripts as CshAppearance, then binds the theme injection.
     */
    @JvmStatic
    fun installWebView(view: WebView) {
        view.addJavascriptInterface(AppearanceBridge(view), "CshAppearance")
        bindWebView(view)
    }

    @JvmStatic
    fun bindWebView(view: WebView) {
        // Each refresh re-injects the stylesheet, creating the style element if the page lacks it;
        // JSONObject.quote turns the CSS into a JavaScript string literal, and applyNative gets
        // the mode key.
        bind(view, "web-theme") {
            val palette = colors(view.context)
            view.setBackgroundColor(palette.page)
            val assets = webAssetCache.get()
            view.evaluateJavascript(
                "(function(){var s=document.getElementById('native-app-theme');if(!s){s=document.createElement('style');s.id='native-app-theme';document.head.appendChild(s);}s.textContent=${JSONObject.quote(assets.css)};${assets.code}" +
                    "window.CshAppTheme.applyNative('${palette.mode.key}');})();",
                null,
            )
        }
    }

    /**
     * Switches the loaded account, resets the throttle for it and falls back to a profile built
     * from selected when nothing is stored.
     */
    private fun loadProfile(key: String) {
        account = key
        syncThrottle.reset()
        val saved = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("profile:$key", null)?.let(::JSONObject)
        profile = saved?.optJSONObject("profile")?.let(AppThemeProfile::decode) ?: AppThemeProfile(selected)
        pending = AppThemeProfile.pendingPreferences(saved?.optJSONObject("pending") ?: JSONObject())
    }

    /**
     * commit writes synchronously and reports failure, which check turns into an exception.
     */
    private fun saveProfile() {
        // 使用 commit 并校验写入结果。
        check(application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(
            "profile:$account",
            JSONObject().put("profile", profile.json()).put("pending", pending).toString(),
        ).commit()) { "板块配色保存失败" }
    }

    /**
     * On guest-to-user login the guest's pending choices are copied before loadProfile replaces
     * them, merged into the user's profile and pending, and the guest record is removed; other
     * switches carry nothing over.
     */
    private fun adoptAccount() {
        val next = if (AuthStore.token().isNullOrBlank()) "guest" else AuthStore.userId().toString()
        if (next == account) return
        val guest = if (account == "guest" && next != "guest") JSONObject(pending.toString()) else JSONObject()
        loadProfile(next)
        if (guest.length() > 0) {
            profile = profile.merge(guest)
            guest.keys().forEach { pending.put(it, guest.get(it)) }
            saveProfile()
            application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove("profile:guest").apply()
        }
        repaint()
    }

    /** 页面恢复时及定时静默同步；失败只影响账号记录，不影响本机渲染。 */
    fun sync() {
        adoptAccount()
        val token = AuthStore.token()
        if (token.isNullOrBlank()) {
            updateSyncStatus("配色已保存本机；登录后自动同步")
            return
        }
        // A request in flight absorbs this call; a rerun is flagged only when there are pending
        // changes to send.
        syncJob?.let {
            if (it.isActive) {
                if (pending.length() > 0) syncAgain = true
                return
            }
        }
        if (!syncThrottle.shouldStart(SystemClock.elapsedRealtime(), pending.length() > 0)) return
        syncJob = syncScope.launch {
            // The identity snapshot lets the result be discarded if the account changes while the
            // request runs.
            val identity = AuthStore.snapshot()
            // A copy, so choices made during the request are not mistaken for uploaded ones.
            val uploaded = JSONObject(pending.toString())
            try {
                updateSyncStatus("已保存本机，正在同步账号…")
                val response = NativeApiClient(
                    application, owner = identity
                ).request(
                    "/api/business/account/preferences",
                    if (uploaded.length() == 0) "GET" else "PATCH",
                    if (uploaded.length() == 0) null else JSONObject().put("preferences", uploaded),
                )
                val body = response.json as? JSONObject
                    ?: error("配色偏好响应无效")
                // Preferences may be wrapped in "data" or sit at the top level of the body.
                val preferences = (body.optJSONObject("data") ?: body).optJSONObject("preferences")
                    ?: error("服务器未返回配色偏好")
                if (!AuthStore.isCurrentIdentity(identity)) {
                    syncAgain = true
                    return@launch
                }
                // A key is cleared only if unchanged since upload: upload chat=dark, user picks
                // chat=light meanwhile, pending keeps light and a rerun follows.
                uploaded.keys().forEach {
                    if (pending.optString(it) == uploaded.getString(it)) pending.remove(it)
                }
                val beforeMerge = profile
                // Local pending values are merged last, so they override the server's copy.
                profile = profile.merge(preferences).merge(pending)
                saveProfile()
                if (profile != beforeMerge) repaint()
                updateSyncStatus(if (pending.length() > 0) "本机新选择待同步" else "已同步 APP 配色；电脑版配色独立保存")
                if (pending.length() > 0) syncAgain = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (AuthStore.isCurrentIdentity(identity)) {
                    updateSyncStatus("已保存本机，账号同步未完成：${error.message}；联网后重试")
                }
            } finally {
                // Cleared before the rerun so the new sync call does not find this job still
                // active.
                syncJob = null
                if (syncAgain) {
                    syncAgain = false
                    sync()
                }
            }
        }
    }

    /**
     * Skips the foreground refresh when the text is unchanged.
     */
    private fun updateSyncStatus(value: String) {
        if (syncStatus == value) return
        syncStatus = value
        refreshForeground()
    }

    /**
     * Page scripts call these methods; the getters read state directly, while changes are posted
     * to the view's thread.
     */
    private class AppearanceBridge(private val view: WebView) {
        @JavascriptInterface fun getTheme(): String = colors(view.context).mode.key

        @JavascriptInterface fun getThemeSection(): String = section(view.context)

        @JavascriptInterface fun getThemeProfile(): String = profile.json().toString()

        @JavascriptInterface
        fun selectModuleTheme(section: String, value: String) {
            view.post { AppTheme.selectModule(section, value) }
        }

        @JavascriptInterface
        fun selectAllThemes(value: String) {
            view.post { AppTheme.selectAll(AppThemeMode.decode(value)) }
        }

        /** 在网页所属的 Activity 上打开配色选择。 */
        @JavascriptInterface fun showThemePicker() {
            view.post { activity(view.context)?.let(AppAppearanceUi::show) }
        }

        @JavascriptInterface
        fun selectTheme(value: String) {
            // The value is decoded on the calling thread, and only the selection itself is posted.
            val mode = AppThemeMode.decode(value)
            view.post { AppTheme.select(mode) }
        }
    }
}
