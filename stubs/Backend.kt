/*
 * Backend stand-in: a plain local replacement for the home-alarm service that the app talks to at
 * BuildConfig.BASE_URL (accounts, homes, panels and their commands). The real service commands
 * alarm panels and can't be had here. This one serves, on okhttp's MockWebServer, exactly the
 * calls that AuthApi, DalraRelApi, StateSocket and NotificationService make, from the data in a
 * JSON file (stubs/backend.json unless a caller gives another) and what earlier calls changed.
 */
package stubs

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class Backend(dataFile: File = File("stubs/backend.json")) : Dispatcher() {

    class Account(val username: String, val password: String, @Json(name = "is_staff") val isStaff: Boolean, val homes: List<Long>)
    class Home(val id: Long, val name: String, @Json(name = "client_id") val clientId: Long)
    class Panel(
        @Json(name = "device_id") val deviceId: String, @Json(name = "home_id") val homeId: Long,
        var state: String, var presence: String, @Json(name = "last_seen") val lastSeen: String?,
        @Json(name = "exit_delay_seconds") val exitDelaySeconds: Long,
        var mode: String? = null, var generation: Long = 0, @Transient var armDeadline: Instant? = null,
    )
    class Event(@Json(name = "device_id") val deviceId: String, val seq: Long, val ts: String, val kind: String, val source: String)
    class Pref(@Json(name = "home_id") val homeId: Long, @Json(name = "email_enabled") val emailEnabled: Boolean,
               @Json(name = "sms_enabled") val smsEnabled: Boolean, val categories: List<String>)
    class Data(
        @Json(name = "access_ttl_seconds") val accessTtlSeconds: Long,
        @Json(name = "command_ttl_seconds") val commandTtlSeconds: Int,
        val accounts: List<Account>, val homes: List<Home>, val panels: List<Panel>,
        val events: MutableList<Event>, @Json(name = "notification_prefs") val prefs: MutableList<Pref>,
    )

    private class Access(val username: String, val expires: Instant)

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val data = moshi.adapter(Data::class.java).fromJson(dataFile.readText())!!
    private val access = mutableMapOf<String, Access>()
    private val refresh = mutableMapOf<String, String>()
    private val stateSockets = mutableListOf<Pair<String, WebSocket>>()
    private val alertSockets = mutableListOf<Pair<String, WebSocket>>()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    val server = MockWebServer().also { it.dispatcher = this }

    fun start(port: Int) = server.start(port)

    /** Called by server.shutdown(). */
    override fun shutdown() {
        timer.shutdownNow()
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.trim('/').split('/')
        val body = request.body.readUtf8()
        when (request.method to url.encodedPath) {
            "POST" to "/api/login" -> return login(body)
            "POST" to "/api/token/refresh" -> {
                val user = refresh.remove(field(body, "refresh_token")) ?: return status(401)
                return session(user)
            }
            "GET" to "/api/ws" -> {
                val user = user(url.queryParameter("token")) ?: return status(401)
                val panel = panel(user, url.queryParameter("device_id")) ?: return status(404)
                return MockResponse().withWebSocketUpgrade(socketOf(stateSockets, panel.deviceId) { it.send(liveState(panel)) })
            }
        }
        val user = user(request.getHeader("Authorization")?.removePrefix("Bearer ")) ?: return status(401)
        val account = account(user)
        return when {
            request.method == "POST" && path == listOf("api", "logout") -> {
                refresh.remove(field(body, "refresh_token"))
                status(200)
            }
            path == listOf("api", "notifications") -> MockResponse().withWebSocketUpgrade(socketOf(alertSockets, user) {})
            path == listOf("api", "homes") -> json(data.homes.filter { it.id in account.homes }.map {
                mapOf("id" to it.id, "name" to it.name, "client_id" to it.clientId)
            })
            path.size == 4 && path[1] == "homes" -> {
                val homeId = path[2].toLongOrNull()?.takeIf { it in account.homes } ?: return status(404)
                when {
                    path[3] == "devices" -> json(data.panels.filter { it.homeId == homeId }.map {
                        mapOf("device_id" to it.deviceId, "home_id" to it.homeId)
                    })
                    path[3] == "notification-pref" && request.method == "PUT" -> {
                        val pref = parse(body)!!
                        data.prefs.removeAll { it.homeId == homeId }
                        data.prefs += Pref(homeId, pref["email_enabled"] == true, pref["sms_enabled"] == true,
                            (pref["categories"] as? List<*>).orEmpty().map { it.toString() })
                        status(200)
                    }
                    path[3] == "notification-pref" -> data.prefs.firstOrNull { it.homeId == homeId }?.let {
                        json(mapOf("email_enabled" to it.emailEnabled, "sms_enabled" to it.smsEnabled, "categories" to it.categories))
                    } ?: status(404)
                    else -> status(404)
                }
            }
            path.size >= 3 && path[1] == "devices" -> {
                val panel = panel(user, path[2]) ?: return status(404)
                when (path.getOrNull(3)) {
                    null -> json(mapOf("device_id" to panel.deviceId, "state" to liveStateMap(panel),
                        "presence" to panel.presence, "last_seen" to panel.lastSeen))
                    "events" -> json(data.events.filter { it.deviceId == panel.deviceId }.sortedByDescending { it.seq }
                        .take(url.queryParameter("limit")?.toIntOrNull() ?: Int.MAX_VALUE)
                        .map { mapOf("seq" to it.seq, "ts" to it.ts, "kind" to it.kind, "source" to it.source) })
                    "arm", "arm_night", "disarm" -> command(panel, path[3])
                    else -> status(404)
                }
            }
            else -> status(404)
        }
    }

    private fun login(body: String): MockResponse {
        val account = data.accounts.firstOrNull { it.username == field(body, "username") }
        if (account == null || account.password != field(body, "password")) return status(401)
        return session(account.username)
    }

    private fun session(user: String): MockResponse {
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        access[accessToken] = Access(user, Instant.now().plusSeconds(data.accessTtlSeconds))
        refresh[refreshToken] = user
        val account = account(user)
        return json(mapOf("access_token" to accessToken, "refresh_token" to refreshToken, "is_staff" to account.isStaff))
    }

    private fun user(token: String?): String? =
        access[token]?.takeIf { it.expires.isAfter(Instant.now()) }?.username

    private fun panel(user: String, deviceId: String?): Panel? {
        val homes = account(user).homes
        return data.panels.firstOrNull { it.deviceId == deviceId && it.homeId in homes }
    }

    private fun command(panel: Panel, command: String): MockResponse {
        if (panel.presence != "online") return status(409)
        if (command == "disarm") {
            change(panel, "disarmed", null, null)
        } else {
            val night = command == "arm_night"
            val deadline = Instant.now().plusSeconds(panel.exitDelaySeconds)
            change(panel, if (night) "arming_night" else "arming", if (night) "night" else "away", deadline)
            val generation = panel.generation
            timer.schedule({
                synchronized(this) {
                    if (panel.generation == generation) change(panel, if (night) "armed_night" else "armed", panel.mode, null)
                }
            }, panel.exitDelaySeconds, TimeUnit.SECONDS)
        }
        val seq = (data.events.filter { it.deviceId == panel.deviceId }.maxOfOrNull { it.seq } ?: 0) + 1
        data.events += Event(panel.deviceId, seq, Instant.now().toString(), command, "app")
        return json(mapOf("status" to "sent", "ttl_seconds" to data.commandTtlSeconds), 202)
    }

    /** Moves a panel's state and tells its live sockets and its home's notification streams. */
    private fun change(panel: Panel, state: String, mode: String?, deadline: Instant?) {
        panel.state = state
        panel.mode = mode
        panel.armDeadline = deadline
        panel.generation++
        stateSockets.filter { it.first == panel.deviceId }.forEach { it.second.send(liveState(panel)) }
        val home = data.homes.first { it.id == panel.homeId }
        val alert = toJson(mapOf("category" to "state", "device_id" to panel.deviceId, "title" to home.name,
            "body" to "Alarm is now ${state.replace('_', ' ')}"))
        alertSockets.filter { (user, _) -> panel.homeId in account(user).homes }
            .forEach { it.second.send(alert) }
    }

    private fun liveStateMap(panel: Panel) = mapOf("state" to panel.state, "mode" to panel.mode,
        "running_generation" to panel.generation, "arm_deadline" to panel.armDeadline?.toString())

    private fun liveState(panel: Panel) = toJson(liveStateMap(panel))

    private fun socketOf(sockets: MutableList<Pair<String, WebSocket>>, key: String, onOpen: (WebSocket) -> Unit) =
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@Backend) {
                sockets += key to webSocket
                onOpen(webSocket)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(this@Backend) { sockets.removeAll { it.second == webSocket } }
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                synchronized(this@Backend) { sockets.removeAll { it.second == webSocket }; Unit }
        }

    private fun account(user: String) = data.accounts.first { it.username == user }

    private fun parse(body: String) = moshi.adapter(Map::class.java).fromJson(body)

    private fun field(body: String, name: String) = parse(body)?.get(name) as? String

    private fun toJson(value: Any) = moshi.adapter(Any::class.java).toJson(value)

    private fun json(value: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(toJson(value))

    private fun status(code: Int) = MockResponse().setResponseCode(code)
}
