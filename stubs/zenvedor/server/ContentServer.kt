// Stand-in for the app's content server (the three fixed addresses in core/WallpaperServer.kt): a small
// HTTP server on loopback answering what the app calls, get_data.php, increment_likes.php,
// increment_downloads.php (under appsData/snowfall/commands/) and installs.php, and serving the preview
// images and premium packets under appsData/snowfall/items/v0/. It keeps its records in memory, seeded
// from data/items.json. The app is pointed at it by the system property SETTING ("snowfall.server").
package zenvedor.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import zenvedor.snowfalllivewallpaper.decoders.Packet
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object ContentServer {
    /** The system property WallpaperServer reads: a base URL ending in "/" that replaces its three addresses. */
    const val SETTING = "snowfall.server"
    private const val commands = "/appsData/snowfall/commands/"
    private const val items = "/appsData/snowfall/items/v0/"

    private var server: HttpServer? = null
    private var dataDir = File("stubs/zenvedor/server/data")
    /** Records as get_data.php lists them: id 0 store promo, 1 server config, 1000+ basic, 2000+ premium. */
    private var records = JSONArray()
    private val packets = HashMap<String, ByteArray>()
    /** The form fields of every installs.php call, in order. */
    val installs = ArrayList<Map<String, String>>()
    /** While true every request is answered 503, as by a server that is down. */
    @Volatile var down = false
    private val lock = Any()

    /** Starts on loopback (port 0: any free port) and returns the base URL, ending in "/". */
    fun start(port: Int = 0, data: File = dataDir): String {
        stop()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val base = "http://127.0.0.1:${http.address.port}/"
        dataDir = data
        records = JSONArray(File(data, "items.json").readText().replace("{server}", base))
        packets.clear()
        File(data, "pics").listFiles()!!.forEach { packets[it.name] = packet(it) }
        installs.clear()
        down = false
        http.createContext("/") { synchronized(lock) { reply(it) } }
        http.start()
        server = http
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The record with this id; a test reads its counters or changes it (e.g. the update config in record 1). */
    fun record(id: Int): JSONObject? = synchronized(lock) {
        (0 until records.length()).map { records.getJSONObject(it) }.firstOrNull { it.getString("id") == id.toString() }
    }

    private fun reply(ex: HttpExchange) {
        val path = ex.requestURI.path
        val name = path.substringAfterLast('/')
        val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = when {
            down -> null
            path == commands + "get_data.php" -> answer(JSONArray().also { message ->
                // The promo and config records go out as JSON text in "likes", as the app's parser reads them.
                for (i in 0 until records.length()) message.put(JSONObject(records.getJSONObject(i).toString())
                    .apply { optJSONObject("likes")?.let { put("likes", it.toString()) } })
            })
            path == commands + "increment_likes.php" -> count(form["id"], "likes")
            path == commands + "increment_downloads.php" -> count(form["id"], "downloads")
            path == "/installs.php" -> { installs.add(form); answer(JSONArray()) }
            path == items + "previews/" + name -> File(dataDir, "previews/$name").takeIf { it.isFile }?.readBytes()
            // The packet file is looked up by id, whatever extension the caller puts after it.
            path == items + "pics/" + name -> packets[name.substringBefore('.')]
            else -> null
        }
        ex.responseHeaders.add("Cache-Control", "no-cache")
        if (name.endsWith(".php")) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        if (body == null) ex.sendResponseHeaders(if (down) 503 else 404, -1)
        else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
        ex.close()
    }

    private fun answer(message: JSONArray, error: Boolean = false) =
        JSONObject().put("error", error).put("message", message).toString().toByteArray()

    /** Raises a picture's likes or downloads by one, as increment_likes.php / increment_downloads.php do. */
    private fun count(id: String?, field: String): ByteArray {
        val record = id?.toIntOrNull()?.let { record(it) } ?: return answer(JSONArray(), error = true)
        record.put(field, (record.getString(field).toInt() + 1).toString())
        return answer(JSONArray())
    }

    /**
     * A premium packet from the folder pics/<id>/, made with the app's own decoders.Packet: p.jpg / l.jpg
     * and the lights 0.png, 1.png … byte-reversed (the decoder reverses them back), p.txt / l.txt the layouts.
     */
    private fun packet(dir: File): ByteArray {
        fun image(file: String) = File(dir, file).readBytes().reversedArray()
        val lights = ArrayList<ByteArray?>()
        while (File(dir, "${lights.size}.png").isFile) lights.add(image("${lights.size}.png"))
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use {
            it.writeObject(Packet(image("p.jpg"), image("l.jpg"), lights, File(dir, "p.txt").readText(), File(dir, "l.txt").readText()))
        }
        return bytes.toByteArray()
    }

    /** Runs it on its own: args [port (default 8090)] [data folder]. */
    @JvmStatic
    fun main(args: Array<String>) {
        val base = start(args.getOrNull(0)?.toInt() ?: 8090, File(args.getOrNull(1) ?: dataDir.path))
        println("Content server stand-in at $base; point the app at it with -D$SETTING=$base")
    }
}
