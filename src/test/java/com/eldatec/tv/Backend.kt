package com.eldatec.tv

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

/**
 * Runs the stubs/ stand-in for the app's server on a free port of 127.0.0.1 and points the app's
 * settings at it, once per test JVM (ApiClient reads its URL once).
 */
object Backend {
    private val shipped = File("stubs/data.json")
    private val port = ServerSocket(0).use { it.localPort }
    private var process: Process? = null
    private var changed = false
    val url = "http://127.0.0.1:$port"

    init {
        System.setProperty("tv.api.url", "$url/api/")
        System.setProperty("tv.version.url", "$url/api/version.php")
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        start()
    }

    fun start(data: File = shipped) {
        process = ProcessBuilder("python3", "stubs/server.py", "$port", data.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        repeat(200) {
            try {
                Socket("127.0.0.1", port).close()
                return
            } catch (e: IOException) {
                Thread.sleep(25)
            }
        }
        error("the stand-in did not start")
    }

    fun stop() {
        changed = true
        process?.destroy()
        process?.waitFor()
    }

    /** Restarts the stand-in with a copy of the shipped data that [edit] changes. */
    fun restartWith(edit: (JsonObject) -> Unit) {
        // Each call parses the shipped file again, so edits from earlier restarts never build on
        // one another.
        val data = JsonParser.parseString(shipped.readText()).asJsonObject.also(edit)
        // The edited copy lives in a temporary file that is removed when the JVM exits.
        val file = File.createTempFile("data", ".json").apply { deleteOnExit() }
        file.writeText(data.toString())
        stop()
        start(file)
    }

    /** Back to the shipped data, with no tokens issued, after a test that changed it. */
    fun reset() {
        if (!changed) return
        stop()
        start()
        changed = false
    }
}
