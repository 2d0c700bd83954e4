/*
 * SERVER REPLACEMENT (stand-in, not part of the app). The app's own server cannot be had, so this
 * small server takes its place on a loopback port, for the tests (in-process) and for a standalone
 * run (ServerMain). It keeps real state in memory (ServerState) and computes every reply from it.
 *
 * Engine: okhttp3 MockWebServer 4.12.0 with one Dispatcher, so HTTP and the WebSocket upgrade share
 * one port. The app reaches it only through its own setting (pointApp), never the fixed address
 * its code names.
 *
 * How an area adds its endpoints (one file per area, nothing else to touch but one line in
 * installAreas below):
 *
 *     fun ElvozoServer.installChatRoutes() {
 *         route("GET", "/api/business/conversations/{cid}/messages") { call ->
 *             val me = call.actor()                       // 401 UNAUTHORIZED without a known token
 *             val cid = call.longParam("cid")             // path parameter, 400 when not a number
 *             val limit = call.query("limit")?.toIntOrNull() ?: 30
 *             if (cid !in state.chat.conversations) fail(404, "NOT_FOUND", "会话不存在")
 *             call.ok(JSONObject().put("messages", JSONArray()))  // {ok:true,data:{…}}
 *         }
 *         webSocket("/ws/chat") { call -> call.actor(); MyListener() }  // push(actorId, frame) later
 *     }
 *     val ServerState.chat: ChatState get() = part { ChatState() }      // an area's own state
 *
 * - Handlers run one at a time under the lock of `state` (synchronized(state)); state needs no
 *   locking of its own. A handler returns a MockResponse, usually built by a Call helper: ok, bytes,
 *   text, json (raw, no envelope), redirect, sse. `fail(status, code, message)` (or any ApiError)
 *   anywhere in a handler gives {ok:false,error:{code,message},code,message} with that status.
 *   The error also carries code/message at the top level, because some of the app's clients read
 *   them there.
 * - Paths match segment by segment; `{name}` takes one segment; a literal segment wins over a
 *   parameter (so /messages/sync beats /messages/{mid}). An unknown path gives 404 NOT_FOUND,
 *   a known path with another method 405 METHOD_NOT_ALLOWED.
 * - Call: method, path, param/longParam, query, header, bodyBytes, bodyText, body (JSONObject; {}
 *   when empty; 400 on bad JSON), multipart(), token, user (account of the Bearer token or null),
 *   requireUser() (401 UNAUTHORIZED, or the code a revoked session was given, e.g.
 *   SESSION_REPLACED), identityId (X-Elvozo-Identity header; on a WebSocket upgrade also
 *   ?identity=), actor() (the operating identity when one is given and the account may act as it,
 *   else the account; 403 IDENTITY_FORBIDDEN otherwise).
 * - webSocket(path) { call -> WebSocketListener }: the handler may refuse with fail(...) (an HTTP
 *   error instead of the upgrade); once open, the socket is registered under call.actor()'s id
 *   until it closes, and push(userId, frame) sends a JSON text frame to every open socket of that
 *   user or identity (returns how many).
 * - State methods tests use: see ServerState (createUser, createIdentity, createStore,
 *   createReferralLink, issueOAuthCredential, publishRelease, makeFriends, revokeSessions, clock…).
 */
package com.elvozo.server

import android.content.Context
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** An error reply: `{ok:false,error:{code,message}}` with [status]. */
class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

/** Ends the current handler with an error reply. */
fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

/** Time as the app's server writes it: "yyyy-MM-ddTHH:mm:ss" in GMT+8. */
fun isoTime(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
    .apply { timeZone = TimeZone.getTimeZone("GMT+8") }.format(ms)

class ElvozoServer(val state: ServerState = ServerState()) {
    private val server = MockWebServer()
    private val routes = CopyOnWriteArrayList<Route>()
    private val sockets = CopyOnWriteArrayList<Pair<Long, WebSocket>>()
    /** Every socket session so far, open or ended, on the state's clock (the presence statistics read them). */
    val connections = CopyOnWriteArrayList<Connection>()

    /** One socket session of [userId]: open from [openedAt] until [closedAt]; [closed] when it ended with a close, not a failure. */
    class Connection(val userId: Long, val openedAt: Long) {
        @Volatile var closedAt: Long? = null
        @Volatile var closed = false
    }

    private class Route(
        val method: String,
        val segments: List<String>,
        val handler: (Call) -> MockResponse,
        val socket: ((Call) -> WebSocketListener)? = null,
    )

    init {
        installAreas()
    }

    /** One line per area; each installer lives in its own file. */
    private fun installAreas() {
        installAuthRoutes()

        installChatRoutes()

        installSocialRoutes()

        installStoreRoutes()

        installAiRoutes()

        installLotteryRoutes()

        installChartRoutes()

        installAdminRoutes()

        installMarketingRoutes()

        // installMediaRoutes()

        installCalculatorRoutes()
        installEditorRoutes()

        installPagesRoutes()

        installRecoRoutes()
    }

    fun start(port: Int = 0): ElvozoServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    val port: Int get() = server.port
    val origin: String get() = "http://127.0.0.1:$port"
    val appUrl: String get() = "$origin/app/"

    fun shutdown() {
        sockets.forEach { it.second.close(1001, "server shutdown") }
        server.shutdown()
    }

    /** Points the app at this server: its own setting, read by ServerConfig. */
    fun pointApp(context: Context) {
        context.getSharedPreferences("elvozo_native_app", Context.MODE_PRIVATE).edit()
            .putString("server_url", appUrl).commit()
    }

    fun route(method: String, pattern: String, handler: (Call) -> MockResponse) {
        routes += Route(method.uppercase(Locale.ROOT), split(pattern), handler)
    }

    fun webSocket(path: String, handler: (Call) -> WebSocketListener) {
        routes += Route("GET", split(path), { error("not called") }, handler)
    }

    /** Sends [frame] to every open socket of user (or identity) [userId]; returns how many. */
    fun push(userId: Long, frame: JSONObject): Int =
        sockets.filter { it.first == userId }.count { it.second.send(frame.toString()) }

    /** The ids of the users and identities with an open socket. */
    fun connectedUsers(): Set<Long> = sockets.map { it.first }.toSet()

    private fun split(path: String) = path.substringBefore('?').trim('/').split('/').filter { it.isNotEmpty() }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return errorReply(400, "BAD_REQUEST", "请求地址无效")
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val matching = routes.mapNotNull { route -> match(route, segments)?.let { route to it } }
        val method = request.method?.uppercase(Locale.ROOT) ?: "GET"
        val chosen = matching.filter { it.first.method == method }
            .maxWithOrNull(Comparator { a, b -> specificity(a.first, b.first) })
            ?: return if (matching.isEmpty()) errorReply(404, "NOT_FOUND", "接口不存在")
            else errorReply(405, "METHOD_NOT_ALLOWED", "请求方法不支持")
        val call = Call(this, request, url, chosen.second)
        return try {
            synchronized(state) {
                val socket = chosen.first.socket
                if (socket == null) chosen.first.handler(call) else upgrade(call, socket(call))
            }
        } catch (error: ApiError) {
            errorReply(error.status, error.code, error.message ?: "")
        } catch (error: JSONException) {
            errorReply(400, "BAD_REQUEST", "请求内容不完整：${error.message}")
        } catch (error: Throwable) {
            error.printStackTrace()
            errorReply(500, "INTERNAL", "服务器内部错误")
        }
    }

    private fun upgrade(call: Call, listener: WebSocketListener): MockResponse {
        val owner = call.actor().id
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var connection: Connection? = null
            private fun end(closed: Boolean) = connection?.takeIf { it.closedAt == null }?.let { it.closedAt = state.now(); it.closed = closed }
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connection = Connection(owner, state.now()).also { connections += it }
                sockets += owner to webSocket
                synchronized(state) { listener.onOpen(webSocket, response) }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                synchronized(state) { listener.onMessage(webSocket, text) }
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                synchronized(state) { listener.onMessage(webSocket, bytes) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets.remove(owner to webSocket)
                end(closed = true)
                webSocket.close(code, null)
                synchronized(state) { listener.onClosing(webSocket, code, reason) }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sockets.remove(owner to webSocket)
                end(closed = true)
                synchronized(state) { listener.onClosed(webSocket, code, reason) }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.remove(owner to webSocket)
                end(closed = false)
                synchronized(state) { listener.onFailure(webSocket, t, response) }
            }
        })
    }

    private fun match(route: Route, segments: List<String>): Map<String, String>? {
        if (route.segments.size != segments.size) return null
        val params = HashMap<String, String>()
        route.segments.forEachIndexed { index, part ->
            if (part.startsWith("{") && part.endsWith("}")) params[part.substring(1, part.length - 1)] = segments[index]
            else if (part != segments[index]) return null
        }
        return params
    }

    /** A literal segment beats a parameter at the first place the two routes differ. */
    private fun specificity(a: Route, b: Route): Int {
        for (i in a.segments.indices) {
            val literalA = !a.segments[i].startsWith("{")
            val literalB = !b.segments[i].startsWith("{")
            if (literalA != literalB) return if (literalA) 1 else -1
        }
        return 0
    }

    companion object {
        fun errorReply(status: Int, code: String, message: String): MockResponse {
            val error = JSONObject().put("code", code).put("message", message)
            val body = JSONObject().put("ok", false).put("error", error).put("code", code).put("message", message)
            return jsonResponse(body, status)
        }

        fun jsonResponse(body: Any, status: Int = 200): MockResponse = MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    }
}

/** One request to a route: what was asked, who asks, and the reply helpers. */
class Call internal constructor(
    val server: ElvozoServer,
    val request: RecordedRequest,
    val url: HttpUrl,
    private val pathParams: Map<String, String>,
) {
    val state: ServerState get() = server.state
    val method: String get() = request.method?.uppercase(Locale.ROOT) ?: "GET"
    val path: String get() = url.encodedPath

    fun param(name: String): String = pathParams[name] ?: fail(400, "BAD_REQUEST", "缺少参数 $name")
    fun longParam(name: String): Long = param(name).toLongOrNull() ?: fail(400, "BAD_REQUEST", "参数 $name 无效")
    fun query(name: String): String? = url.queryParameter(name)
    fun header(name: String): String? = request.getHeader(name)

    val bodyBytes: ByteArray by lazy { request.body.clone().readByteArray() }
    val bodyText: String get() = String(bodyBytes, Charsets.UTF_8)
    val body: JSONObject by lazy {
        if (bodyText.isBlank()) JSONObject()
        else runCatching { JSONObject(bodyText) }.getOrElse { fail(400, "BAD_REQUEST", "请求内容不是有效 JSON") }
    }

    /** The parts of a multipart body (name, filename, content type, bytes). */
    class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
        val text: String get() = String(bytes, Charsets.UTF_8)
    }

    fun multipart(): List<Part> {
        val type = header("Content-Type").orEmpty()
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1)
            ?: fail(400, "BAD_REQUEST", "请求不是 multipart 表单")
        val parts = ArrayList<Part>()
        MultipartReader(Buffer().write(bodyBytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                parts += Part(name, filename, part.headers["Content-Type"], part.body.readByteArray())
            }
        }
        return parts
    }

    val token: String?
        get() = header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    /** The signed-in account, or null without a live session. */
    val user: User? get() = token?.let { state.liveUser(it) }

    fun requireUser(): User {
        val session = token?.let { state.session(it) } ?: fail(401, "UNAUTHORIZED", "登录已失效，请重新登录")
        session.revoked?.let { fail(401, it.first, it.second) }
        return state.user(session.userId)?.takeIf { it.status != "deleted" }
            ?: fail(401, "UNAUTHORIZED", "登录已失效，请重新登录")
    }

    val identityId: Long
        get() = header("X-Elvozo-Identity")?.toLongOrNull()
            ?: if (header("Upgrade").equals("websocket", true)) query("identity")?.toLongOrNull() ?: 0L else 0L

    /** The operating identity the request acts as, or the account itself. */
    fun actor(): User {
        val account = requireUser()
        val id = identityId
        if (id <= 0L || id == account.id) return account
        val identity = state.user(id)
        if (identity == null || account.id !in identity.operators) fail(403, "IDENTITY_FORBIDDEN", "无权使用该经营身份")
        return identity
    }

    /** `{ok:true,data}`. */
    fun ok(data: Any? = JSONObject(), status: Int = 200): MockResponse =
        ElvozoServer.jsonResponse(JSONObject().put("ok", true).put("data", data ?: JSONObject.NULL), status)

    /** A JSON body as is, with no envelope. */
    fun json(body: Any, status: Int = 200): MockResponse = ElvozoServer.jsonResponse(body, status)

    fun bytes(data: ByteArray, contentType: String = "application/octet-stream", status: Int = 200): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", contentType).setBody(Buffer().write(data))

    fun text(data: String, contentType: String = "text/plain; charset=utf-8", status: Int = 200): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", contentType).setBody(data)

    fun redirect(location: String, status: Int = 302): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Location", location)

    /** A server-sent-events reply: one `event:`/`data:` frame per pair (data is sent as its JSON text). */
    fun sse(events: List<Pair<String, Any>>): MockResponse = text(
        events.joinToString("") { (event, data) -> "event: $event\ndata: $data\n\n" },
        "text/event-stream; charset=utf-8",
    ).setHeader("Cache-Control", "no-cache")

    fun array(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
}
