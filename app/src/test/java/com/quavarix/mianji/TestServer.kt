package com.quavarix.mianji

import java.io.File
import java.io.IOException
import java.net.Socket

/**
 * Starts the stub server (stubs/server, its own process) once for the tests and the launcher, and points
 * the app at it through the `mianji.api.url` setting.
 */
object TestServer {
    const val HTTP_PORT = 18080
    const val GRPC_PORT = 18081
    const val URL = "http://127.0.0.1:$HTTP_PORT"

    fun start() {
        System.setProperty("mianji.api.url", URL)
        if (reachable()) return
        val jar = File("../stubs/server/target/stub-server.jar")
        val process = ProcessBuilder("java", "-jar", jar.path, "$HTTP_PORT", "$GRPC_PORT").inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(200) {
            if (reachable()) return
            Thread.sleep(50)
        }
        error("the stub server did not start from ${jar.absolutePath}")
    }

    private fun reachable() = try {
        Socket("127.0.0.1", HTTP_PORT).close()
        true
    } catch (e: IOException) {
        false
    }
}
