/*
 * Stand-in for the firmware update server, not the real one: serves the files of one folder over
 * HTTP on 127.0.0.1, at a port of its own, and answers 404 for a file it does not have. The app's
 * release URL setting (MainActivity.releaseBaseUrl) is pointed at baseUrl.
 */
package com.seldavik.updater.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServerStandIn(private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl = "http://127.0.0.1:${server.address.port}/release/"

    init {
        server.createContext("/release/") { exchange ->
            val file = File(folder, exchange.requestURI.path.substringAfterLast('/'))
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { it.write(file.readBytes()) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
