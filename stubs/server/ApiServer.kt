// Stand-in for the app's remote API server (the real one cannot be had): answers every call of
// http.ApiService on 127.0.0.1 from the request and this object's in-memory state.
package com.dranetor.fifa.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class ApiServer(private val port: Int) {

    private class Account(val password: String, val registered: LocalDate) {
        @Volatile var paidUntil: LocalDate? = null
        @Volatile var loggedIn = false
    }

    private class Line(val remarks: String, val port: Int, val global: Boolean)

    private val accounts = ConcurrentHashMap<String, Account>()

    /** Remote addresses that api/checkIp reports as mainland. */
    val mainland: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add("127.0.0.1") }
    @Volatile var logPassword = "log-secret"
    /** When true both line lists answer HTTP 500. */
    @Volatile var failLines = false

    /** Ad windows: open = from an hour ago to an hour ahead, closed = ended yesterday. */
    @Volatile var fullscreenAdOpen = true
    @Volatile var interstitialAdOpen = true
    @Volatile var nativeAdOpen = true
    @Volatile var adCountdown = 3

    /** Expiry-poll settings sent by api/isLogin. */
    @Volatile var interval = 1
    @Volatile var rotation = "60"
    @Volatile var delay = "5"

    /** Texts of api/mainDefault. */
    @Volatile var appRecord = "备案号：测试ICP备00000000号"
    @Volatile var rechargeTitle = "会员已过期"
    @Volatile var rechargeInfo = "充值后即可继续使用"

    private val gson = Gson()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var lineSocket: ServerSocket? = null
    private var refusedPort = 0

    fun start() {
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                try {
                    socket.accept().close()
                } catch (e: Exception) {
                }
            }
        }
        lineSocket = socket
        refusedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        executor = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                try {
                    handle(ex)
                } finally {
                    ex.close()
                }
            }
            setExecutor(executor)
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        lineSocket?.close()
        server = null
    }

    fun hasAccount(name: String) = accounts.containsKey(name)

    fun isLoggedIn(name: String) = accounts[name]?.loggedIn == true

    /** The only way to pay: the account is paid until today + days (negative days: lapsed). */
    fun pay(username: String, days: Int) {
        accounts.getValue(username).paidUntil = LocalDate.now().plusDays(days.toLong())
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val host = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port") + "/"
        val p = params(ex)
        val user = p["username"].orEmpty()
        when {
            path == "" -> json(ex, mapOf("api" to listOf(api(host))))
            path == "api/register" -> json(ex, register(user, p["password"].orEmpty()))
            path == "api/login" -> json(ex, login(user, p["password"].orEmpty()))
            path == "api/logout" -> json(ex, logout(user))
            path == "api/isLogin" -> json(ex, mapOf(
                "status" to if (hasAccount(user)) 1 else 0, "msg" to if (hasAccount(user)) "ok" else "用户不存在",
                "type" to "normal", "delay" to delay, "rotation" to rotation, "interval" to interval))
            path == "api/lines/global" || path == "api/lines/choose" ->
                if (failLines) send(ex, 500, "text/plain; charset=utf-8", "server error")
                else json(ex, lines(path.endsWith("global")))
            path == "api/checkIp" -> json(ex, ex.remoteAddress.address.hostAddress in mainland)
            path == "api/ip" -> send(ex, 200, "text/plain; charset=utf-8", ex.remoteAddress.address.hostAddress)
            path == "api/mainDefault" -> json(ex, mapOf("app_record" to appRecord,
                "acc_vpn_main_value" to mapOf("title" to rechargeTitle, "info" to rechargeInfo)))
            path == "api/push" -> json(ex, mapOf(
                "fullscreen_ad" to push(host, "fullscreen", fullscreenAdOpen),
                "interstitial_ad" to push(host, "interstitial", interstitialAdOpen),
                "native_ad" to push(host, "native", nativeAdOpen)))
            path == "api/checkLog" -> json(ex, mapOf("status" to (p["password"] == logPassword).toString()))
            path.startsWith("ad/") && path.removePrefix("ad/").removeSuffix(".png") in AD_COLORS ->
                png(ex, AD_COLORS.getValue(path.removePrefix("ad/").removeSuffix(".png")))
            path.startsWith("page/") -> page(ex, path.removePrefix("page/"))
            else -> send(ex, 404, "text/plain; charset=utf-8", "not found")
        }
    }

    private fun api(h: String) = mapOf(
        "LOGIN" to h + "api/login", "REGIEST" to h + "api/register", "LOGOUT" to h + "api/logout",
        "ISLOGIN" to h + "api/isLogin", "SHADOWSOCKS_GLOBAL" to h + "api/lines/global",
        "SHADOWSOCKS_CHOOSE" to h + "api/lines/choose", "ISFROMMAINLAND" to h + "api/checkIp",
        "MAIN_DEFAULT_VALUE" to h + "api/mainDefault", "PUSH" to h + "api/push", "LOG" to h + "api/checkLog",
        "GET_CLIENT_IP" to h + "api/ip", "ACCOUNT" to h + "page/account/", "PAY" to h + "page/pay/",
        "PAY_HISTORY" to h + "page/rechargeRecord/", "AGGREMENT" to h + "page/rule/",
        "PRIVACY" to h + "page/privacy/", "INVITATION_REWARD" to h + "page/invite", "HELP" to h + "page/help",
        "SERVICE" to h + "page/service")

    private fun register(user: String, password: String): Map<String, Any> {
        val added = accounts.putIfAbsent(user, Account(password, LocalDate.now())) == null
        return if (added) mapOf("status" to 1, "code" to "200", "info" to "ok",
            "data" to mapOf("userinfo" to user, "info" to "ok", "error" to ""))
        else mapOf("status" to 0, "code" to "400", "info" to "fail",
            "data" to mapOf("userinfo" to user, "info" to "fail", "error" to "用户已存在"))
    }

    private fun login(user: String, password: String): Map<String, Any> {
        val account = accounts[user]
        if (account == null || account.password != password) return mapOf("status" to 0, "msg" to "用户名或密码错误")
        account.loggedIn = true
        val paidUntil = account.paidUntil
        val days = if (paidUntil == null) 0 else ChronoUnit.DAYS.between(LocalDate.now(), paidUntil)
        val vip = if (paidUntil == null) "0" else "3"
        return mapOf("status" to 1, "username" to user, "vip" to vip, "days" to days.toString(),
            "expire" to (paidUntil ?: account.registered).toString(),
            "msg" to if (vip == "3" && days >= 0) "ok" else "账号已过期，请充值")
    }

    private fun logout(user: String): Map<String, Any> {
        val account = accounts[user] ?: return mapOf("status" to 0, "msg" to "用户不存在")
        account.loggedIn = false
        return mapOf("status" to 1, "msg" to "ok")
    }

    private fun lines(global: Boolean): List<Map<String, Any>> {
        val name = if (global) "全局线路" else "分应用线路"
        return listOf(Line(name + "1", lineSocket!!.localPort, global), Line(name + "2", refusedPort, global)).map {
            mapOf("server" to "127.0.0.1", "server_port" to it.port, "password" to "test-password",
                "method" to "aes-256-cfb", "remarks" to it.remarks,
                "route" to if (it.global) "all" else "bypass-lan-china", "remote_dns" to "8.8.8.8",
                "ipv6" to false, "udpdns" to false, "metered" to false,
                "proxy_apps" to mapOf("enabled" to !it.global, "bypass" to false,
                    "android_list" to if (it.global) emptyList() else listOf("com.android.chrome")))
        }
    }

    private fun push(host: String, slot: String, open: Boolean): Map<String, Any> {
        val now = LocalDateTime.now()
        val start = if (open) now.minusHours(1) else now.minusDays(2)
        val end = if (open) now.plusHours(1) else now.minusDays(1)
        return mapOf("start" to start.format(TIME), "end" to end.format(TIME), "images" to "${host}ad/$slot.png",
            "url" to "${host}page/ad", "ad_countdown" to adCountdown)
    }

    private fun page(ex: HttpExchange, rest: String) {
        val key = rest.substringBefore('/')
        val arg = rest.substringAfter('/', "")
        val notice = if (key == "pay") "<p>此处不提供支付（测试服务器），不会标记任何付款。</p>" else ""
        send(ex, 200, "text/html; charset=utf-8",
            "<html><body><h1>$key</h1><p>$arg</p>$notice</body></html>")
    }

    private fun png(ex: HttpExchange, color: Color) {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, 64, 64); dispose() }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        send(ex, 200, "image/png", out.toByteArray())
    }

    private fun params(ex: HttpExchange): Map<String, String> {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return listOfNotNull(ex.requestURI.rawQuery, body).flatMap { it.split('&') }.filter { it.isNotEmpty() }
            .associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
    }

    private fun json(ex: HttpExchange, value: Any) = send(ex, 200, "application/json; charset=utf-8", gson.toJson(value))

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) =
        send(ex, code, type, body.toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    private companion object {
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val AD_COLORS = mapOf("fullscreen" to Color.RED, "interstitial" to Color.GREEN, "native" to Color.BLUE)
    }
}
