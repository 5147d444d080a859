/*
 * Owns the stub server's lifecycle and the shortcuts tests use to talk to it. start can be called
 * any number of times: it sets the API URL property every time, and launches the jar only when
 * nothing answers on the HTTP port. It then polls until the port answers. signIn goes through the
 * app's own network and storage classes, so the app sees a signed-in user. otherUser and call use
 * plain HTTP, so a test can act as a second user the app never stores. waitFor is how tests let
 * replies from background threads reach the main looper.
 */
package com.quavarix.mianji

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.quavarix.mianji.constants.currentUserIdKey
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.network.NetworkModule
import android.os.Looper
import org.greenrobot.eventbus.EventBus
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Starts the stub server (stubs/server, its own process) once for the tests and the launcher, and points
 * the app at it through the `mianji.api.url` setting. Also signs users in, and lets a test act as another
 * user straight against the server.
 */
object TestServer {
    /**
     * The GRPC port is passed to the server but not used again here.
     */
    const val HTTP_PORT = 18080
    const val GRPC_PORT = 18081
    const val URL = "http://127.0.0.1:$HTTP_PORT"

    fun start() {
        // The property is set before the reachability check, so a server already running is still
        // the one the app uses.
        System.setProperty("mianji.api.url", URL)
        // Whatever already listens on HTTP_PORT is reused and not restarted.
        if (reachable()) return
        // The jar path is relative to the working directory.
        val jar = File("../stubs/server/target/stub-server.jar")
        val process = ProcessBuilder("java", "-jar", jar.path, "$HTTP_PORT", "$GRPC_PORT").inheritIO().start()
        // The hook destroys the child process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // This polls 200 times at 50 ms, about 10 seconds, before giving up.
        repeat(200) {
            if (reachable()) return
            Thread.sleep(50)
        }
        // error throws IllegalStateException with the jar's full path.
        error("the stub server did not start from ${jar.absolutePath}")
    }

    /** Signs a new user in through the app's own API and stores it as LoginActivity does. */
    fun signIn(code: String = UUID.randomUUID().toString()): UserModel {
        start()
        // Each test gets a fresh event bus: screens and services of earlier tests stay subscribed to the old one.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // toBlocking().first() waits on this thread for the login reply and throws if the call
        // fails.
        val result = NetworkModule().loginService.connectWeixin(code).flatMap(ResultToObservable()).toBlocking().first()
        val app = AppApplication.instance
        // The ticket and user id are stored first. The database is initialised after them and
        // before the user model is saved into it.
        app.localStore.putString(ticketKey, result.ticket)
        app.localStore.putString(currentUserIdKey, result.user.id)
        app.initDatabase()
        app.localStore.saveRealmModel(result.user)
        return result.user
    }

    /** Another user, signed in on the server only: returns its ticket and user JSON. */
    fun otherUser(code: String = UUID.randomUUID().toString()): Pair<String, JsonObject> {
        // The second user's ticket and profile are kept only in the returned pair, never in the
        // app's store.
        val data = call("/connect/weixin", null, "code" to code)
        return data["ticket"].asString to data["user"].asJsonObject
    }

    /** Calls the stub server as the user with [ticket] (a POST with form fields, or a GET without) and returns `data`. */
    fun call(path: String, ticket: String?, vararg form: Pair<String, Any>): JsonObject {
        start()
        val connection = URL(URL + path).openConnection() as HttpURLConnection
        // The ticket travels as the cookie named t.
        ticket?.let { connection.setRequestProperty("Cookie", "t=$it") }
        if (form.isNotEmpty()) {
            // Setting doOutput makes HttpURLConnection send a POST, so any form fields turn the
            // call into a POST.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { out ->
                out.write(form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }.toByteArray())
            }
        }
        // Reading inputStream throws IOException on an HTTP error status, before the JSON is
        // parsed.
        val result = connection.inputStream.reader().use { JsonParser.parseReader(it).asJsonObject }
        // A reply whose success is false fails with check, with the whole reply in the message.
        check(result["success"].asBoolean) { "$path failed: $result" }
        // A missing or non-object data field gives an empty JsonObject instead of null.
        return result["data"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    }

    /** Runs the main looper until [condition] holds: the app's requests finish on other threads. */
    fun waitFor(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        // The looper is idled once before the first check, so waitFor { true } still runs any
        // queued main-thread work.
        shadowOf(Looper.getMainLooper()).idle()
        while (!condition()) {
            // A timeout throws IllegalStateException, which callers can catch to retry.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun reachable() = try {
        // A successful TCP connect counts as ready, and any IOException counts as not running.
        Socket("127.0.0.1", HTTP_PORT).close()
        true
    } catch (e: IOException) {
        false
    }
}
